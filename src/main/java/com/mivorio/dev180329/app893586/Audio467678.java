/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService, sending it play,
 * pause, stop, next and previous intents and mirroring its state through local broadcasts into the
 * seek bar, the time labels, the title and the play/pause buttons. onStart binds AudioService and
 * AudioCacheService and registers three local receivers; onStop saves the playlist, cancels the
 * cache sync task, unbinds both services and unregisters the receivers. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio467678_PlaylistManager, whose broadcasts swap in its shared playlist and hand it to the
 * service. Shuffle and repeat modes live in shared preferences and are applied to both the
 * activity's and the service's playlist. Long-press actions cover ringtones (behind write-settings
 * and storage permissions), sharing, cached downloads and a track info flow that runs through
 * managed dialogs 3 and then 2.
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
 * Main activity - shows the track list and the play/pause buttons
 */
public class Audio467678 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Fine-grained parent checker
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Colour swatch extracted from the toolbar item
     */
    private int toolbarSwatch;

    /**
     * Read once in onCreate while still -1 and kept per instance; both share paths use it to put
     * the app name into the listening_to text when nothing better describes the track.
     */
    int appNameId = -1;

    /**
     * A reference to the service
     */
    private AudioService audioService;

    /**
     * A reference to the cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Cache service bound flag
     */
    private boolean cacheBound;

    /**
     * Handy reference to the local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status text
     */
    private String statusText;

    /**
     * A reference to the broadcast receiver
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Broadcast receiver for the user ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver for the playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ringtone type that's pending set (after requesting permission)
     */
    private int pendingRingtoneType = -1;

    /**
     * Index of the track for which the ringtone was pending set
     */
    private int pendingTrackIndex = -1;

    /**
     * Last known player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reusable toast message object
     */
    private Toast toast = null;

    /**
     * Primary color used for play/pause, track title, etc.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Secondary color used for shuffle/repeat icons
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * True if we are bound to AudioService
     */
    private boolean serviceBound = false;

    /**
     * True if we have called bindService()
     */
    private boolean bindRequested = false;

    /**
     * True if we can set the app's audio as a ringtone on this device
     */
    private boolean ringtoneAllowed = true;

    /**
     * True if we can set the app's audio as a notification sound on this device
     */
    private boolean notificationAllowed = true;

    /**
     * True if we can set the app's audio as an alarm sound on this device
     */
    private boolean alarmAllowed = true;

    /**
     * True if we can share audio (e.g., about a song) using the standard Android service
     */
    private boolean shareAllowed = true;

    /**
     * True to show share in the action bar, false to remove it
     */
    private boolean shareInActionBar = true;

    /**
     * True if the status should be blink visible
     */
    private boolean statusBlinkVisible = false;

    /**
     * Handler for posting UI updates
     */
    private final Handler handler = new Handler();

    /**
     * Timer for blinking the current time
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips currentTimeView between shown and hidden; statusBlinkVisible holds the
        // state to apply next, so from its initial false the first tick hides the time, the second
        // shows it, and so on.
        @Override
        public void run()
        {
            // currentTimeView stays null until setCurrentTimeText looks it up, so ticks before
            // that do nothing and leave the flag where it was.
            if (currentTimeView != null)
            {
                if (statusBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after use, which is why stopStatusBlink must force VISIBLE
                // itself instead of relying on the next tick.
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Seek bar used to show the current position and to seek while playing
     */
    private SeekBar seekBar;

    /**
     * Text view used to show the current playback time
     */
    private TextView currentTimeView;

    /**
     * Text view used to show the total duration of the current track
     */
    private TextView totalTimeView;

    /**
     * Text view used to show the now playing text
     */
    private TextView trackTitleView;

    /**
     * Play button
     */
    private ImageButton playButton;

    /**
     * Pause button
     */
    private ImageButton pauseButton;

    /**
     * Index of the track to auto-play
     */
    private int autoPlayTrack = -1;

    /**
     * True to auto-play the first item in the list
     */
    private boolean autoPlayFirst;

    /**
     * Rotation of the default display at the last time we were created, or -1 if it has not been set.
     */
    private int displayRotation = -1;

    /**
     * Runnable used to track progress
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service once a second while playing; it reschedules itself on the seek bar
        // only while isPlaying() is true, so after pause or stop the chain ends and
        // refreshPlayerUi has to post it again.
        @Override
        public void run()
        {
            // The runnable can still fire after onDestroy clears audioService, so a null service
            // ends the chain with no UI change.
            if (audioService != null)
            {
                // onStop sets seekBar to null, so a tick that arrives after the activity has
                // stopped does nothing and posts no further tick.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position; in that case the text
                    // falls back to 0:00 while the same value goes to the bar.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting through seekBar.postDelayed ties the next tick to this view's
                    // handler; 1000L gives one update per second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Refresh menu item, or null if there is no refresh action
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation while refreshMenuItem is still null, saved under
     * StartProgressWhenActionReady, restored in onCreate and consumed by onCreateOptionsMenu once
     * the refresh item can be found.
     */
    private boolean startProgressPending;

    /**
     * True if we need a refresh (progress) action
     */
    private boolean needRefreshAction;

    /**
     * True if the playlist can be expanded by the playlist manager
     */
    private boolean playlistExpandable;

    /**
     * Flag used to keep track of whether we are retaining this instance (eg on screen rotation)
     */
    private boolean retainingInstance;

    /**
     * The playlist for this activity
     */
    private Playlist playlist;

    /**
     * The recycler view
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the recycler view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoLoader activeLoader;

    /**
     * Created each time the cache service connects; onStop cancels it and drops the reference so a
     * late result is not applied to a stopped activity.
     */
    private CacheSyncTaskExtra cacheSyncTask;

    /**
     * Root of dialog 2's content, inflated in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from its scroll view. It stays null until dialog
     * 2 has been created once.
     */
    private View trackInfoView;

    /**
     * Brings each playlist item's cache record in line with the files on disk and, when the audio
     * service is bound, with what it is playing; it returns whether any record was touched so
     * onPostExecute can redraw the list. The activity field must be assigned before execute(), as
     * cacheServiceConnection does, because doInBackground reads every service and the playlist
     * through it.
     */
    final class CacheSyncTaskExtra extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Assigned right after construction and before execute(); the task reads the activity's
         * services and playlist through this reference on its worker thread.
         */
        Audio467678 activity;

        CacheSyncTaskExtra()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Becomes true whenever a flag or status is written to the cache service; a queued
            // download being restarted does not count as a change.
            boolean changed = false;

            // Read once so the loop keeps a stable reference even if onStop later sets the
            // activity's field to null.
            AudioCacheService cacheService = activity.audioCacheService;

            // With no playlist the task reports no change; without a cache service there is
            // nothing to reconcile.
            if ((activity.playlist != null) && (cacheService != null))
            {
                // Make sure playlist's cache items are up to date
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                // Read once per run, so a setting change during the loop only takes effect on the
                // next sync.
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                // With a bound audio service the first branch also fixes playing, streaming and
                // paused statuses; the else branch below only checks files.
                if (activity.audioService != null)
                {
                    // The service's current item only matters when it is playing this same
                    // playlist; otherwise AudioItem.empty() is compared instead, so the service's
                    // item is not matched against this playlist's rows.
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isPlaylistCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    AudioItem item;
                    String url;

                    // A cancel from onStop stops the loop between items; records already written
                    // to the cache service stay written.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // The item's uri is the key for every cache service call in this
                            // iteration.
                            url = item.uri;

                            boolean isItemCurrent = item.isSameAs(currentItem);
                            boolean fileExists;
                            CacheItem cacheItem;
                            CacheItem.CacheState status;
                            File file;

                            // Only items that already have a cache record get the file checks; an
                            // item without one still reaches the current-item status step below.
                            if (cacheService.containsItem(url))
                            {
                                cacheItem = cacheService.getCacheItem(url);

                                // A pinned record keeps its flag only while caching is enabled and
                                // its named file exists. For example, with caching disabled
                                // fileExists stays false, so the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.pinned)
                                {
                                    fileExists = false;
                                    // An empty or null file name counts as a missing file, because
                                    // no path can be built from it.
                                    if (cachingEnabled)
                                    {
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0))
                                        {
                                            file = new File(cacheService.getItemPath(cacheItem.fileName));

                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // For an unpinned record only the DOWNLOADED state is checked:
                                    // an existing file gets its flag set, a missing one drops the
                                    // record back to NONE, and both outcomes mark the list as
                                    // changed.
                                    status = cacheItem.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = false;
                                        if (cachingEnabled)
                                        {
                                            if ((cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                file = new File(cacheService.getItemPath(cacheItem.fileName));

                                                fileExists = file.exists();
                                            }
                                        }
                                        // Setting the flag here lets a downloaded file be treated
                                        // like a pinned one on later syncs.
                                        if (fileExists)
                                        {
                                            cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Read again from the same cacheItem object fetched before the
                                // updates above, then used to choose between restarting a queued
                                // download and stopping a stale playing status.
                                status = cacheItem.state;
                                // Queued downloads are restarted only with auto download enabled.
                                // They are never restarted for live streams or for items that are
                                // not downloadable.
                                if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record is reset to STOPPED unless the
                                    // service is playing this playlist and this exact item, so
                                    // only the service's current item keeps a playing or streaming
                                    // status.
                                    if (!isPlaylistCurrent || !isItemCurrent)
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is taken from the service whether or not
                            // it had a cache record: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and left alone when stopped.
                            if (isPlaylistCurrent && isItemCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // A paused current item is written as PAUSED, whatever status
                                    // the earlier steps left in its record.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service nothing is known about playback, so this loop
                    // repeats only the pinned and downloaded file checks and leaves playing
                    // statuses and queued downloads alone.
                    AudioItem item;
                    String url;
                    boolean fileExists;
                    File file;
                    CacheItem cacheItem;
                    CacheItem.CacheState status;
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (cacheService.containsItem(url))
                            {
                                cacheItem = cacheService.getCacheItem(url);

                                // Same rule as the pinned branch above: the flag is cleared when
                                // caching is off or the file named by the record is absent.
                                if (cacheItem.pinned)
                                {
                                    fileExists = false;
                                    if (cachingEnabled)
                                    {
                                        if ((cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0))
                                        {
                                            file = new File(cacheService.getItemPath(cacheItem.fileName));

                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    status = cacheItem.state;

                                    // Same DOWNLOADED rule as above: an existing file is flagged,
                                    // a missing one drops to NONE, and either marks a change.
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        fileExists = false;
                                        if (cachingEnabled)
                                        {
                                            if ((cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                file = new File(cacheService.getItemPath(cacheItem.fileName));

                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists)
                                        {
                                            cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is unboxed in onPostExecute and decides whether the list is redrawn.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A task cancelled by onStop does not touch the list even if its work finished.
            if (!isCancelled())
            {
                boolean changed = result;

                if (changed)
                {
                    // The task does not record which rows changed, so the whole adapter is told
                    // its data set changed.
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Cancellation needs no cleanup here; onStop has already dropped the reference.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Reloads the banner ad
     */
    @Override
    public void onDelayedAdLoad()
    {
        // The superclass handles its own delayed ad work first; the content ad slot in
        // contentAdLayout is then reloaded.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the activity
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs in this order: wire the controls, set up the list, restore saved dialog and status
        // state, read auto-play extras, choose how the playlist is obtained, then apply volume
        // stream, ad and theme colours.
        super.onCreate(savedInstanceState);

        // Initialise broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialise activity title
        setToolbarTitle(R.string.Audio467678_activity_title);

        // Initialise music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // Inflating the stub is what puts the music control buttons in the layout, so the
        // findViewById calls that follow find nothing unless this succeeds.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // from the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialise play button
        if (playButton == null)
        {
            // Kept in a field so updatePlayPauseButtons can switch this button and the pause
            // button without looking them up again.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Initialise pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Set up previous and next listeners
        ImageButton button = (ImageButton)findViewById(R.id.prev);

        // Every control button routes to this activity's onClick, which tells them apart by view
        // id.
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up shuffle and repeat listeners
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Initialise the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own size does not depend on the adapter's
        // content, so swapping playlists does not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app-name id as not read yet.
        if (appNameId == -1)
        {
            // The id is resolved from AppInfo and later passed back to AppInfo.getAppName for
            // share text.
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the track info dialog was open or its data was still being fetched; it forces
        // a fresh playlist load below with max age 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restore the track info dialog if it was open previously
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here match the ones written in onSaveInstanceState.
            showingTrackInfo = restoringTrackInfo;
            // Restores the value isNewHtml compares against, so a stream already found unreadable
            // is not queried again after recreation.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means dialog 3 was fetching info for it; onPrepareDialog for dialog
            // 3 will start the fetch again for this item.
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            // These are the texts dialog 2 shows, restored so onPrepareDialog can refill it after
            // recreation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Zero when nothing was saved, so the dialog then opens scrolled to the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status is shown right away so the title is not blank until the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restoring these keeps the refresh action and a pending spinner across recreation
            // without asking the playlist manager again.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Check for auto-play when activating from notification
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // -1 when the extra is missing; a track index here is played once by
            // onServiceConnected or refreshTrackList and then reset to -1.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayFirst = launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is busy the playlist arrives later through PlaylistManagerReceiver;
        // otherwise it is chosen now.
        if (!Audio467678_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is derived from the track type and file arrays; an expandable playlist
            // gets a refresh action and is loaded from its saved file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467678_track_types,
                R.array.Audio467678_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load from saved file (if any)
                long maxAge;

                // Passed to the manager as MAX_AGE_MILLISECS: 0 while track info is shown or being
                // restored, otherwise one day.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    // 24 * 3600 * 1000 = 86,400,000 milliseconds, the same day used in onRestart.
                    maxAge = 24 * 3600 * 1000;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Build a playlist from the resources in this project
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths describe the same
                // playlist.
                builder.key = "Audio467678/playlist_72";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio467678_track_files, R.array.Audio467678_track_titles,
                    R.array.Audio467678_track_descriptions, R.array.Audio467678_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat modes are applied when the playlist is built,
                // before the adapter first shows it.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates or updates the adapter and may start auto-play if the service is already
                // bound.
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio467678_track_types,
                    R.array.Audio467678_track_files);
                playlistExpandable = needRefreshAction;
            }
            // The menu is usually not created yet, so this normally only records the spinner as
            // pending for onCreateOptionsMenu.
            if (Audio467678_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume buttons control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored in displayRotation, which keeps -1 when no
        // display is returned.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the colour from the toolbar theme;
        // onToolbarSwatchReady later supplies a real accent colour.
        applyThemeColors(-1);
    }

    /**
     * Binds to AudioService and registers the broadcast receivers
     */
    @Override
    public void onStart()
    {
        // Binding happens here rather than in onCreate because onStop unbinds, so each return to
        // the foreground binds again.
        super.onStart();

        // Determine player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // bindRequested blocks a second bind while the first connection is still pending; both
            // flags are reset together in onStop.
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                AudioService.class);
            // The bind intent always passes 0 as PLAYER_TYPE, whatever playerType was read above.
            bindIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioReceiver == null)
        {
            // These five actions are the service events AudioServiceReceiver handles; the receiver
            // is registered with LocalBroadcastManager, so only broadcasts sent through this
            // process's local manager reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up the ringtone receiver
        if (ringtoneReceiver == null)
        {
            // Registered so SetRingtoneService results reach SetRingtoneReceiver while the
            // activity is started.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist manager receiver
        if (playlistReceiver == null)
        {
            // The manager reports load, not-loaded, save, expand and error outcomes through these
            // five actions.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not bound yet this shows the disabled, no-track state;
        // onServiceConnected calls it again once the service arrives.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers
     */
    @Override
    public void onStop()
    {
        // Teardown mirrors onStart so each onStart binding and registration is undone before the
        // next one.
        super.onStop();

        // Save the playlist if it is loaded
        if (playlistExpandable && !Audio467678_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding, since an expansion started
            // with SAVE_AFTER_EXPANDING saves its own result.
            savePlaylist();
        }

        // cancel(true) may interrupt the worker; the task checks isCancelled between items and in
        // onPostExecute.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again; the audioService reference
            // itself is kept until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            // With audioCacheService null, the download and delete menu actions fall back to
            // starting AudioCacheService with intents.
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Destroy audio broadcast receiver
        if (audioReceiver != null)
        {
            // Unregistering and nulling each receiver lets onStart create and register a fresh
            // one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Destroy ringtone broadcast receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Destroy playlist manager receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use; refreshPlayerUi reassigns seekBar, and
        // setTrackTitle refinds the title view.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a spinner requested earlier is not started by the
        // next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Returning false leaves window colour handling to the superclass's default path.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * State of the track info dialog
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2, written by fillTrackInfo or the file tag callback and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's description; captured on save, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for each new info.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while dialog 3 is waiting, and saved as a
     * parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info task; cancelled when dialog 3 is cancelled or in onDestroy, and set to null
     * when a result is shown.
     */
    MetadataTask infoTask;
    /**
     * Compared with a stream URL in isNewHtml; when they are equal dialog 3 shows empty stream
     * info instead of querying. Being volatile, a write from another thread is seen by later
     * reads.
     */
    volatile String lastHtml;

    /**
     * Saves the states of any open dialogs
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves dialog state, the status text and the refresh flags; onCreate reads the same keys
        // back.
        super.onSaveInstanceState(outState);

        // Save track info dialog state
        if (pendingInfoItem != null)
        {
            // Stored only while a fetch is pending; onCreate treats its presence as restoring
            // track info.
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Saved as-is even when null; getString then restores null.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is shown and inflated;
        // otherwise the last stored value is kept in the field but not written here.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                // Kept in the field too, so onPrepareDialog can reuse it if the dialog is prepared
                // again in this instance.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // startProgressPending means a spinner start that is still waiting for the menu item.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate and shown as the title before the service connects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // State is restored in onCreate instead, so nothing more is done here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when activity comes to foreground
     */
    @Override
    public void onResume()
    {
        // Nothing beyond the superclass; binding and refreshing the UI happen in onStart.
        super.onResume();
    }

    /**
     * Called when activity is returning
     */
    @Override
    protected void onRestart()
    {
        // For an expandable playlist the manager's last status decides what happens on return:
        // EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day max age,
        // and other statuses change nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            // Check to see if we need to load a new playlist
            AdManager.refresh();
            // The status is read from the manager synchronously, before any of its broadcasts
            // arrive.
            PlaylistStatus status = Audio467678_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, matching the day used in
                // onCreate.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Called when activity goes to background
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is saved here, so restoreListPosition returns to it when the
        // list is rebuilt.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the instance
        // is retained.
        retainingInstance = false;
    }

    /**
     * Retains this instance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this activity is being kept across a configuration change; the superclass's
        // return value is passed through unchanged.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh items are adjusted after inflation, so both start from the XML
        // menu.
        MenuInflater inflater = getMenuInflater();

        // Inflate the basic options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInActionBar is true, share is forced into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar)
        {
            // Move share to the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else // Remove share from the menu
        {
            // Removing the item leaves share only in the per-track context menu.
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem only exists once the menu has been inflated here, so a spinner requested
        // earlier through startProgressPending is started now.
        if (needRefreshAction)
        {
            // Locate the refresh action item and start the animation if necessary
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else // Remove refresh from the menu
        {
            // Without a refresh action refreshMenuItem is null, so startRefreshAnimation only
            // records a pending start.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when a toolbar menu item is selected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled items, including those whose action needs a missing playlist, fall through to
        // the superclass.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Repeat items act only when a playlist exists; applyRepeatMode also updates the
            // service and the stored preference.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Shuffle items act even without a playlist, updating the service's playlist and the
            // stored mode; a null toast text means no toast.
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The scroll position is saved first because the expanded playlist is later shown
            // through refreshTrackList, which restores it; expandPlaylist also starts the spinner.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // Only shows the no_current_track message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop request goes through startService, so the service handles it even
                    // if this activity later unbinds.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Built from the service's now-playing text, else from the playlist's current
                // item, else from the app name.
                String listeningTo = "";

                // hasTrack gates the service path; a service without a track falls through to the
                // playlist's current index.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing, so it leaves the text empty
                    // for the later fallbacks.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    // Remote items get their uri appended after a space, so the shared text points
                    // at the stream or file.
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // describeItem wraps its text in listening_to itself, so it is not wrapped
                    // again here.
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0)
                {
                    // Used only when the steps above produced nothing.
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        // Handled items stop here; anything else goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Describes a track as a string
     *
     * @param item
     * @return
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" using only the parts present, appends the uri for
        // remote items, and wraps the result in listening_to. For example, title Blue, artist A,
        // no album and year 1999 gives "Blue (A, 1999)".
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A null and an empty string are treated alike, so either leaves that part out of
                // the brackets.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets are added only when at least one of the three parts is present; a
                // title alone is used as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Remote items get the uri after a space so the text carries the item's location.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                // Without a title the uri is used on its own, and a missing uri leaves the
                // description empty.
                String fileName = item.uri;

                if ((fileName != null) && (fileName.length() > 0))
                {
                    description = item.uri;
                }
            }
        }
        // Every path returns the formatted listening_to text, even when the description inside it
        // is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles a row click
     *
     * @param rowIndex
     */
    @Override
    public final void onItemClick(int rowIndex)
    {
        // Negative indices come from rows without a valid adapter position and are ignored.
        if (rowIndex < 0)
        {
            return;
        }

        // playTrackAt moves the playlist's current index and asks the service to play that index.
        playTrackAt(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Responds to long-click
     *
     * @param menu
     * @param rowIndex
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int rowIndex)
    {
        // The row index is stored as each item's id, and onContextItemSelected reads it back with
        // getItemId; the group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ((playlist == null) || !playlist.isValidIndex(rowIndex))
        {
            return;
        }
        AudioItem item = playlist.getItem(rowIndex);
        if (item != null)
        {
            // The track title becomes the menu header; a null item falls back to the generic title
            // and gets no info entry.
            menu.setHeaderTitle(item.title);
            // Group 6 is only added for a real item, because the info flow needs the item itself.
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when a phone is present per hasTelephony; notification and
        // alarm sounds do not need one.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles Back navigation
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles context menu clicks
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index added in onCreateContextMenu; -1 marks an item that
        // did not come from that menu.
        int rowIndex = item.getItemId();
        AudioItem audioItem;

        if (rowIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateContextMenu; the other group ids handled below are
        // acted on here too.
        int menuGroupId = item.getGroupId();

        switch (menuGroupId)
        {
            case 1: // Set ringtone
            {
                // Each sound type passes two permission stages: write settings here, then external
                // storage in setRingtoneWithPermission.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, rowIndex);
                    }
                    else
                    {
                        // Records the type and row, explains why, and opens the system settings
                        // screen; onActivityResult continues with request code 50.
                        requestWriteSettingsPermission(1, rowIndex);
                    }
                }
                break;
            }
            case 2: // Set notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, rowIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, rowIndex);
                    }
                }
                break;
            }
            case 3: // Set alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, rowIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, rowIndex);
                    }
                }
                break;
            }
            case 4: // Share
            {
                if (shareAllowed)
                {
                    // Stays null when the item or playlist is missing, so only the error toast is
                    // shown.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null)
                        {
                            String listeningTo = describeItem(audioItem);

                            // describeItem always wraps its text in listening_to, so this fallback
                            // runs only if that wrapped text is empty.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: // Track info
            {
                // Dialog 3 shows progress, and onPrepareDialog for id 3 starts the fetch for
                // pendingInfoItem.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(rowIndex);
                    // Live streams and items that are not downloadable are left alone.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // system keeps the play intent and the load intent apart instead of
                        // reusing one for the other.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToUse = playlist;
                        String titleToUse = audioItem.title;
                        // The play intent names the row, the playlist id and the manager prefix so
                        // the service can play this track once the download finishes.
                        Intent playActionIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null,
                            Audio467678.this, AudioService.class)
                            .putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", rowIndex)
                            .putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (playlistToUse != null)
                        {
                            playActionIntent = playActionIntent
                                .putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlistToUse.id);
                        }
                        // Lets the service reach this activity's playlist manager when it handles
                        // the play request.
                        playActionIntent = playActionIntent
                            .putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467678_PlaylistManager.getPackagePrefix());

                        if ((titleToUse != null) && !titleToUse.isEmpty())
                        {
                            playActionIntent = playActionIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE",
                                titleToUse);
                        }

                        // Intent that lets the player service load the saved playlist
                        Intent savedIntent =
                            Audio467678_PlaylistManager.createLoadIntent(this, "Audio467678_playlist.json");
                        // A service PendingIntent that loads the saved playlist file, handed to
                        // the player service along with the play request.
                        playActionIntent = playActionIntent.putExtra(
                            "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), savedIntent, 0));

                        // With flags 0 an existing matching PendingIntent is returned without its
                        // extras being replaced.
                        PendingIntent pendingPlayIntent =
                            PendingIntent.getService(this, requestCode,
                                playActionIntent,
                                0);
                        if (pendingPlayIntent != null)
                        {
                            // Request the download with autoplay
                            if (audioCacheService != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is requested through a DOWNLOAD intent.
                                audioCacheService.download(audioItem.uri, false, true,
                                    pendingPlayIntent);
                            }
                            else
                            {
                                // The application context is used, so the request does not hold on
                                // to this activity.
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                                this.startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Audio467678.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(rowIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads without autoplay: a direct call when bound, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        final String url = audioItem.uri;

                        // An unbound cache service is started with an intent so the download still
                        // happens.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", url);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(url);
                        }
                    }
                }
                break;
            }
            case 13: // Cancel Download
            {
                // Cancelling needs the bound cache service; when unbound nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        String url = audioItem.uri;

                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
            }
            case 19: // Delete
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null)
                    {
                        final String url = audioItem.uri;

                        // Like download, delete falls back to a DELETE intent when the cache
                        // service is not bound.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", url);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCached(url);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15: // Play track
            {
                playTrackAt(rowIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause
            {
                // The service is paused only when it is playing this playlist and the row is its
                // current track; any other row changes nothing.
                boolean doPause = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                        // isCurrentIndex checks the activity's playlist object, which
                        // onServiceConnected may have replaced with the service's own.
                        doPause = isPlaylistCurrent && playlist.isCurrentIndex(rowIndex);
                    }
                    if (doPause)
                    {
                        // Resume position and auto-resume are cleared before the pause request is
                        // sent.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: // Stop playing
            {
                // Same rule as pause: only the service's current track of this playlist is
                // stopped.
                boolean doStop = false;

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                        doStop = isPlaylistCurrent && playlist.isCurrentIndex(rowIndex);
                    }
                    if (doStop)
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: // Reset progress
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean doReset = false;
                    // The current track has its playback seeked back to 0 as well; other tracks
                    // only have their stored progress reset.
                    boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // For the current track the cache progress is cleared only when the cache
                    // service is bound; the seek happens regardless.
                    if (isPlaylistCurrent && playlist.isCurrentIndex(rowIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                        }
                        doReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A non-current track can only be reset through the cache service.
                        audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                        doReset = true;
                    }
                    if (doReset)
                    {
                        // A reset changes the progress shown in the rows, so the whole list is
                        // redrawn.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports true, even when its checks meant nothing was done.
        return true;
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the menu entries that match the modes the activity will use: shuffle_mode_on for
        // any mode other than SEQUENTIAL, and one of the three repeat entries.
        MenuItem submenuItem;
        SubMenu submenu;

        // Select the current shuffle mode
        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode that is not SEQUENTIAL checks the shuffle-on entry.
                int selectedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                submenuItem = submenu.findItem(selectedItem);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Select the current repeat mode
        submenuItem = menu.findItem(R.id.repeat_mode);

        if (submenuItem != null)
        {
            submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItem;

                // default shares the OFF entry, so an unexpected mode still checks one item.
                switch (repeatMode)
                {
                    default:
                    case OFF:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    }
                }

                submenuItem = submenu.findItem(selectedItem);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        // The superclass gets the prepared menu to add its own changes.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles runtime permission requests
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the menu group ids passed in as ringtoneType: 1 ringtone, 2
        // notification, 3 alarm. Group 3 maps to RingtoneManager.TYPE_ALARM, the value
        // setRingtoneOrSound and getRingtoneTypeLabel use for alarms.
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Alarm sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Every result, including request codes handled by the superclass, clears the pending
        // choice, so a later result cannot reuse a stale track.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings so the app audio can be set as a ringtone or sound
     *
     * @param ringtoneType
     * @param index
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        // Kept so onActivityResult knows which type and row to set after the settings screen
        // returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        // The same listener serves OK and cancel; which tells them apart.
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send to the write-settings screen; the result comes back in onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own write-settings page.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        // Request code 50 is what onActivityResult switches on to resume the
                        // ringtone flow.
                        Audio467678.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        // Declining clears the pending choice so nothing is set later.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Dismissing the dialog is treated the same as declining.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Called after returning from the write-settings screen
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50 is handled here; every result is still passed to the superclass
        // afterwards.
        switch (requestCode)
        {
            case 50: // Write settings
            {
                // The decision rechecks canWriteSettings; resultCode is not consulted.
                if (canWriteSettings())
                {
                    // Both values must still be set; setRingtoneWithPermission then moves on to
                    // the storage permission step.
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // Called after the switch so the superclass sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any track info task and releases the service
     */
    @Override
    public void onDestroy()
    {
        // Cancelling the info task first stops it from delivering a result to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // The service reference is dropped here, not in onStop, so a stopped but living activity
        // can still read it.
        pendingInfoItem = null;
        audioService = null;
        // Stopping the blinker ends its ticks once the activity is gone.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles play/pause/etc.
     *
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        // The controls are told apart by view id; each service action is sent as an intent through
        // startService.
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist first, so the play request refers to these
                // rows.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE is sent
                // as 0.
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Audio467678.this, audioService.getClass())
                    .putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0)
                    .putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, Audio467678.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio467678.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // The service is told to skip only when it plays this playlist; otherwise only the
            // local selection moves and the list is redrawn.
            if (serviceHasThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                    Audio467678.this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Moves the local playlist's current index without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio467678.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: service action when it owns this playlist, local move
            // otherwise.
            if (serviceHasThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    Audio467678.this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL is passed as the advance reason for this user action.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio467678.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
            // is switched off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a matching toast.
            switch (repeatMode)
            {
                case OFF:
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 shows track info and 3 shows progress while it is fetched; other ids
        // go to the superclass.
        Dialog dialog;

        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Stored so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored
                // after recreation.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                // Built once per creation; its contents are filled each time in onPrepareDialog.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
                break;
            }
            case 3: // Progress while getting track info
            {
                // An indeterminate progress dialog; cancelling it stops the fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels the task, clears the pending item and removes dialog 3, so
                // the next showDialog(3) builds it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cleaned up; with no task the dialog is just
                        // dismissed.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called each time a managed dialog is shown, so the texts are refreshed from the fields
        // every time.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // Track info dialog
            {
                // Only fills the view while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show artist if present
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional field has a heading, a divider line and a text view that are
                    // shown or hidden together, so an empty field leaves no gap.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    View view = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            ((TextView)view).setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show album if present
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            ((TextView)view).setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show year if present
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            ((TextView)view).setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show Shoutcast meta data if present
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            ((TextView)view).setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show description if present
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null)
                        {
                            ((TextView)view).setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: // Getting info dialog ("Please wait...")
            {
                // Copied into a final local so the callbacks below use this item even if the field
                // later changes.
                final AudioItem audioItem = pendingInfoItem;

                if (audioItem == null)
                {
                    // The dialog is removed through a posted runnable rather than during prepare,
                    // which is still showing it.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Streams are asked for their stream info; files and assets have their tags read
                // by the other tasks.
                if (audioItem.type.isLiveStream())
                {
                    // Only query the stream metadata if it differs from the last one
                    if (isNewHtml(audioItem.uri))
                    {
                        // pendingInfoItem stays set while the task runs, so recreation restarts
                        // the fetch.
                        pendingInfoItem = audioItem;
                        StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastHtml, so isNewHtml skips that stream next time.
                            @Override
                            public void onError(String html, int code)
                            {
                                if (code == -1 || code == -3)
                                {
                                    lastHtml = html;
                                }
                            }
                        };
                        // The running task is kept in infoTask so cancelling dialog 3 or
                        // destroying the activity can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                    else
                    {
                        // A stream matching lastHtml is not queried again; the dialog shows the
                        // item's own title and description only.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    // Kept non-null until the callback clears it, so recreation during the fetch
                    // restarts it.
                    this.pendingInfoItem = audioItem;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        // Fills dialog 2 as showTrackInfo does, with the file's tags as artist,
                        // album and year; a file without tags (null) leaves them empty.
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are read through a file descriptor from the asset manager; other
                    // items are handed to FileInfoTask by uri.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            // The playlist's folder prefixes the asset name; for example folder
                            // audio and uri a.mp3 give audio/a.mp3.
                            String folderName = playlist.folder;

                            // An empty or null folder leaves the uri as the asset path.
                            if ((folderName != null) && !"".equals(folderName))
                            {
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened, handled
                            // by the catch below.
                            assetInfoTask.execute(this.getAssets().openFd(fileName));
                        }
                        catch (IOException e)
                        {
                            // On failure the task is dropped and the dialog falls back to the
                            // item's own data, posted to the UI handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // The item's uri is passed to FileInfoTask, which reports through the same
                        // callback as the asset path.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(audioItem.uri);
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Closes the progress dialog and shows the track info dialog
     *
     * @param item
     * @param info
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before the post so a cancel from dialog 3 in between finds no task to cancel.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            // The UI work is posted to the handler, so a callback from a background task also runs
            // on the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Its result is not used here.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata
     *
     * @param item
     * @param info
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        // Fills the fields from stream info: the song title is added under the item title, the
        // stream stats become the Shoutcast text, and artist, album and year are cleared.
        String shoutcast;

        // Both null and the object returned by StreamInfo.empty(), compared by reference, take the
        // plain branch with no Shoutcast text.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String sep = System.getProperty("line.separator");

            // With a song title the heading becomes the item title, a blank line, then the song;
            // for example Radio and Tune give "Radio", an empty line and "Tune".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Status reads online for any non-zero status and offline for 0; each stat is on its
            // own line, joined with the platform line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                sep + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no tag data, so artist, album and year are left empty and their dialog
        // rows hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url)
    {
        // A null url counts as not new; otherwise any url other than lastHtml is new.
        return (url != null) && !url.equals(lastHtml);
    }

    /**
     * Receives ringtone service results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone service outcomes are recognised, and neither changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone has been set
            }
            else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action))
            {
                // An error occurred
            }
        }
    }

    /**
     * Updates the track list when the playlist manager loads, expands or fails to load the playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each manager outcome is matched by action name; an unknown action does nothing.
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean currentAudibleInNewPlaylist;
            Playlist loadedPlaylist;

            // Loaded and expanded both swap in the manager's shared playlist with the current
            // modes and hand it to the service; only the loaded path saves again and restores the
            // blink.
            if ("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The playlist was loaded
                currentAudibleInNewPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, so a loaded playlist takes on the user's
                // current choice rather than what was saved in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its shared slot rather than in the
                // broadcast.
                loadedPlaylist = Audio467678_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh so the new playlist already carries the
                    // service's current track and state when shown.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving straight away stores the modes just applied in the file.
                    savePlaylist();
                    // Computed before the playlist was replaced: true when the service had no
                    // playlist or was playing the old one.
                    if (currentAudibleInNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();

                    // Restore the blinker state for a paused track
                    if ((audioService != null) && serviceHasThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startStatusBlink();
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // A playlist could not be loaded. Expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // The playlist was expanded
                currentAudibleInNewPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same handover as the loaded case, without a save because the expansion was asked
                // to save its result.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio467678_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The same playlist object is given to the service again, here with its resume
                    // position reset.
                    if (currentAudibleInNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner always ends with the
                // expansion.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Playlist was saved
            }
            else if ("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error occurred
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                // The status extra must hold a PlaylistStatus name; valueOf throws for any other
                // string.
                if (status != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; other error states leave it.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the new playlist and hands it
     * to the service
     *
     * @param newPlaylist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track and state over to a new playlist and gives it to the
        // service. When the service is playing a different playlist, identified by isSamePlaylist,
        // it returns early and the service keeps its own.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no service playlist the new one is handed over directly, with no index or state
            // to carry.
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist already equals the activity's, the index mapping is
                // skipped and only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    // The service is playing some other playlist, so it is left untouched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is used directly only if its item matches the
                    // service's current item; that index is then applied to the new playlist.
                    int currentIndex = audioPlaylist.getCurrentIndex();

                    // An unset index or a mismatch makes the code look the current item up in the
                    // new playlist: first by item, then by uri. For example an item at index 3
                    // before and 5 after yields 5.
                    if ((currentIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            // The uri lookup is a second attempt for items the indexOf comparison
                            // did not match.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state, so the rows show playing or paused correctly at
                // once.
                newPlaylist.playerState = audioService.getState();
            }
            // The service is given the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles connect and disconnect events for AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Called when service connects
         *
         * @param className
         * @param iBinder
         */
        @Override
        public void onServiceConnected(ComponentName className, final IBinder iBinder)
        {
            // Get reference to the service
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();

            // Track binding to the service
            serviceBound = true;

            // Hook up the seek bar, play button, etc.
            refreshPlayerUi();

            // Restore the blinker state for a paused track
            if ((audioService != null) && serviceHasThisPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startStatusBlink();
            }
            // After connecting, a non-empty service playlist that is the same playlist as ours
            // replaces the activity's copy, so both share one object; otherwise the activity's
            // playlist is pushed to the service.
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none, so the activity's playlist takes over.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // Sharing one object means index and state changes made by the service
                        // show up in the adapter without copying.
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the service's object so the rows reflect its
                        // state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // Update AudioService about the current playlist
                    audioService.setPlaylist(playlist);
                    // The pushed playlist starts with no resume position and no auto-resume.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs here only when the playlist existed before the service connected;
                // refreshTrackList covers the other order.
                if (autoPlayTrack >= 0)
                {
                    // Play the specified track when auto-playing
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // Otherwise auto-play the first track if needed
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The icons are set from the resolved modes, which now may come from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when service disconnects
         *
         * @param className
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its current file, merges this activity's cache
     * file into it and starts the sync task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * Called when service connects
         *
         * @param className
         * @param iBinder
         */
        @Override
        public void onServiceConnected(ComponentName className, final IBinder iBinder)
        {
            // Get reference to the cache service
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();

            // Track binding to the service
            cacheBound = true;

            // The cache's current file is set before the merge below.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // This activity's own cache file, merged into the current one.
            String cacheFileName = "Audio467678_cache.dat";

            audioCacheService.mergeCacheFile(cacheFileName);
            // A new task per connection, so a reconnect reconciles the list again.
            cacheSyncTask = new CacheSyncTaskExtra();
            // Must be set before execute(), because doInBackground reads everything through it.
            cacheSyncTask.activity = Audio467678.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when service disconnects
         *
         * @param className
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheBound is cleared but audioCacheService keeps its reference until onStop.
            activeLoader = null;
        }
    };

    /**
     * Ensures we have the write-external-storage permission before setting the ringtone.
     *
     * @param ringtoneType
     * @param index
     */
    private void setRingtoneWithPermission(int ringtoneType, int index)
    {
        // Recorded first so that onRequestPermissionsResult can finish the job with the same row.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // With storage permission already granted the sound is set at once and the pending choice
        // is cleared.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Menu group 3 (alarm) is mapped to TYPE_ALARM. Any other type sets nothing but
            // still clears the pending choice.
            switch (ringtoneType)
            {
                case 1:
                {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Cleared even for an unknown type, which sets nothing.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }

        // Permission is not already granted
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Tell the user why we need to save the file and ask for permission
            String message = getString(R.string.file_save_permission_request);

            // When Android says an explanation is due, the request is made only after the user
            // agrees in a confirm dialog.
            showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The pending type 1, 2 or 3 doubles as the request code that
                            // onRequestPermissionsResult switches on.
                            ActivityCompat.requestPermissions(Audio467678.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRingtoneType);
                            break;
                        }
                        default:
                        {
                            // Cancel or any non-positive button clears the pending choice so
                            // nothing is set later.
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
            return;
        }
        // With no explanation due the request goes straight out, using the type as the request
        // code.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
    }

    /**
     * Shows an OK/cancel confirmation dialog
     *
     * @param message
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener gets both buttons, so callers check which against BUTTON_POSITIVE;
        // back or an outside tap goes to cancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        // Shown directly, not as a managed dialog, so it is not restored after recreation.
        dialog.show();
    }

    /**
     * This receiver is used by the AudioService to communicate events to the UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every service broadcast is ignored unless the service's playlist is this activity's,
            // so another screen's playback cannot change these controls.
            String action = intent.getAction();

            // Ignore events when a different playlist is playing
            if (!serviceHasThisPlaylist())
            {
                return;
            }
            // State changes set the buttons, the time, the blink and the title, then redraw the
            // rows.
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                // Player's state changed - show play/pause button, etc.
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry a PlaybackState name; valueOf throws for null or any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Stopped:
                    {
                        // onStop may have cleared seekBar, so it is found again before the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // The title is blanked unless it already shows no_track, leaving that
                        // placeholder in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing shows the coming title and the pause button at once, with the
                        // time reset to zero.
                        if (audioService != null)
                        {
                            // Player is preparing - set title
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Swap play/pause button visibility
                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        // Only reset when the bar is already known; preparing does not look it up
                        // again.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Player is running
                        refreshPlayerUi();

                        // Swap play/pause button visibility
                        updatePlayPauseButtons(true);

                        // refreshPlayerUi has restarted the progress ticks, so the time must stop
                        // blinking and stay visible.
                        stopStatusBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Player is paused - blink the current time
                        updatePlayPauseButtons(false);
                        // Paused blinks the time, which runs until a later state stops it.
                        startStatusBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Row icons depend on the playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeked to a new position
                if (seekBar != null)
                {
                    // The new position from the service moves the bar and the time text together;
                    // 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // NowPlaying text changed
                String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped with a real status already shown,
                // the title is blanked instead.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // The blank keeps a stopped player from showing a stale title.
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // Player reported an error
                String error = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                // The error text replaces the title; a missing message changes nothing.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast it receives is dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Sets the now playing text
     *
     * @param title
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, so it is saved and restored with the
        // instance.
        statusText = title;
        // The view is looked up lazily because onStop and playTrackAt clear the cached reference.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current time
     *
     * @param currentTime
     */
    private void setCurrentTimeText(String currentTime)
    {
        // Lazily found; the blinker and stopStatusBlink use the same field, so they start working
        // once it is set.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows the total time (duration)
     *
     * @param totalTime
     */
    private void setTotalTimeText(String totalTime)
    {
        // Lazily found like the other labels.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Gets the ringtone type label given the type
     *
     * @param type
     * @return
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId;
        // Accepts only the three RingtoneManager types; anything else throws. Menu group 3 must
        // be mapped to TYPE_ALARM before it reaches this method.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        // The label is put into the toast texts shown by setRingtoneOrSound.
        return getString(resId);
    }

    /**
     * Starts playback of the track at the given index
     *
     * @param index
     */
    private void playTrackAt(int index)
    {
        // The index is set on the playlist even when nothing can be played, so the selection still
        // moves.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The item is taken from the adapter, so nothing plays until refreshTrackList has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        // Both an item and a service are needed; without the service the call only moves the
        // selection.
        if ((audioItem != null) && (audioService != null))
        {
            // The service gets this playlist with no resume position or auto-resume, then a play
            // request for the index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                Audio467678.this, audioService.getClass())
                .putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropped so the next title update finds the view again.
            trackTitleView = null;
            // serviceBound is false after onServiceDisconnected while audioService is still set;
            // the play intent is then reused to bind again.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refreshes the controls at once; later broadcasts keep them current.
            refreshPlayerUi();
        }
    }

    /**
     * Refreshes the list of tracks using the current playlist
     */
    private void refreshTrackList()
    {
        // Installs or updates the adapter, restores the scroll position and then carries out any
        // pending auto-play.
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467678));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored before auto-play so playing does not change where the list
        // starts.
        restoreListPosition();

        // Start playing if needed
        if ((playlist == null) || (audioService == null))
        {
            // Without a playlist or service the pending auto-play flags are kept for
            // onServiceConnected.
            return;
        }
        // A requested track plays only if the service is stopped, or paused on another playlist; a
        // pause on this playlist is left alone. The request is cleared either way.
        if (autoPlayTrack >= 0)
        {
            // Start playing the requested track
            boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        {
            // autoPlayFirst plays row 0 under the same stopped-or-paused-elsewhere rule.
            if (!autoPlayFirst)
            {
                return;
            }
            boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
            {
                // Start playing from first track
                playTrackAt(0);
            }
        }
        // Cleared at the end so auto-play happens at most once per request.
        autoPlayFirst = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static ParentChecker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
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

    /**
     * Gets the parent class names as an array from the string array resource
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the activity type for Analytics
     *
     * @return
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type string reported for analytics.
        return "Audio";
    }

    /**
     * Gets the activity title for Analytics
     *
     * @return
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title resource that onCreate shows in the toolbar.
        return getString(R.string.Audio467678_activity_title);
    }

    /**
     * Gets the event name to report for actions inside this activity
     *
     * @return
     */
    private static String getEventName()
    {
        // Gives "audio_event": the lowercase type followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts blinking the current time
     */
    private void startStatusBlink()
    {
        // The timer runs until stopStatusBlink or onDestroy stops it.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and shows the current time
     */
    private void stopStatusBlink()
    {
        // Stops only when currentTimeView is known; when it is still null the blinker is left as
        // it is. Forcing VISIBLE undoes a hidden phase.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false only if the device is known to have no phone
     */
    private boolean hasTelephony()
    {
        // A missing telephony service is treated as a phone being present; only PHONE_TYPE_NONE
        // reports no telephony.
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // For example, a device whose phone type is NONE returns false, which hides the ringtone
        // option and blocks setting a ringtone.
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            return true;
        }
        return false;
    }

    /**
     * Applies the toolbar swatch to the music controls
     *
     * @param toolbarColor
     * @param accentColor
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        // -1 means no toolbar colour, so the control bar background is left as it was.
        if (toolbarColor != -1)
        {
            toolbarSwatch = toolbarColor;
            // The control bar is found by the stub's id and tinted with the toolbar swatch.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        // The accent colour is applied even when the toolbar colour was absent.
        applyThemeColors(accentColor);
    }

    /**
     * Called to build content view
     */
    @Override
    protected void setContentView()
    {
        // The content layout is audio_main, which holds the stub, the list and the controls this
        // activity looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the current theme colors
     *
     * @param accentColor the color to use, or -1 to derive it from the toolbar theme
     */
    private void applyThemeColors(int accentColor)
    {
        // With -1 the primary colour comes from the toolbar theme; with no theme it keeps its last
        // value, initially 0xDFFFFFFF.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                // Only a resolved theme changes primaryColor here.
                primaryColor = accentColor;
            }
        }
        else
        {
            primaryColor = accentColor;
        }
        // The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary colour when a theme resolves.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The themed secondary colour is derived with the primary as its input.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                primaryColor);
        }

        // Play button
        ImageView view = (ImageView)findViewById(R.id.play);

        // The play and pause buttons, the title and times, and previous and next use the primary
        // colour; shuffle and repeat use the secondary.
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textview = (TextView)findViewById(R.id.track_title);

        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary colour; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to the primary colour.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView)findViewById(R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
    }

    /**
     * Asks SetRingtoneService to set the track as a ringtone, notification or alarm sound
     *
     * @param fileIndex
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtoneOrSound(int fileIndex, int type)
    {
        // The checks run in this order: storage, playlist, valid index, not a live stream, and a
        // phone for TYPE_RINGTONE. Each failure shows a toast and sets nothing.
        if (!isExternalStorageMounted())
        {
            // Each failure message names the sound type through getRingtoneTypeLabel, which throws
            // for any type other than the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A missing playlist stops here before the index is checked.
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        // An invalid index leaves audioItem null, which gets the same message as a null item.
        if (playlist.isValidIndex(fileIndex))
        {
            audioItem = playlist.getItem(fileIndex);
        }
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are rejected, so only files and assets are handed to the service.
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasTelephony = hasTelephony();

        // Only ringtones need a phone; notification and alarm sounds go ahead without one.
        if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        // The item, the playlist folder and the type are all the ringtone service receives.
        ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
        // The folder lets the service build an asset path the same way the track info path does.
        ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
        // The result comes back as a broadcast to SetRingtoneReceiver.
        startService(ringtoneIntent);
    }

    /**
     * Switches play/pause button visibility as necessary
     */
    private void updatePlayPauseButtons(boolean isRunning)
    {
        // Pause is shown only while running and while the service plays this playlist; in every
        // other case play is shown.
        boolean showPause = isRunning && serviceHasThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of the two buttons is visible after this method.
            if (showPause)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Updates the shuffle icon based on the current playback mode
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; every other mode sets the
            // shuffle drawable tinted secondary.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    // The drawable is set again for the inactive modes so the icon is always the
                    // shuffle image.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle icon and stores the new mode
     *
     * @param newShuffleMode
     * @param toast
     */
    private void applyShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast)
    {
        // The activity's playlist gets the mode, and switching to SHUFFLE reshuffles it.
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // A new shuffle runs each time SHUFFLE is chosen, even if already on.
                playlist.shuffle();
            }
        }
        // The service's playlist is updated separately, because it may be a different object.
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's playlist already has the same order as ours, for example
                // because it is the same object, it is not shuffled a second time.
                boolean matches = ((playlist != null) && servicePlaylist.hasSameOrder(playlist));

                if (!matches)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the new mode before it is saved.
        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Saved by enum name, which getSavedShuffleMode turns back with valueOf.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast.
                editor.commit();
            }
        }

        // A null or empty message means no toast, which is how the menu paths stay silent.
        if ((toast != null) && (toast.length() >  0))
        {
            showToast(toast);
        }
    }

    /**
     * Gets the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // getSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the fallbacks
        // below run only if it returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the repeat icon based on the current playback mode
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            // OFF and unknown modes use the plain repeat icon in secondary; ALL_TRACKS uses it in
            // primary; ONE_TRACK uses the repeat-one icon in primary.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode icon and stores the new setting
     *
     * @param newRepeatMode
     * @param toast
     */
    private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String toast)
    {
        // The service is told through setRepeatMode, while the activity's playlist field is set
        // directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }
        // The icon is updated even when neither a service nor a playlist exists.
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getSavedRepeatMode.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() >  0))
        {
            showToast(toast);
        }
    }

    /**
     * Gets the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode falls back to OFF when nothing is stored, so the fallbacks below run
        // only if it returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the shared preferences for the audio activities
     *
     * @return
     */
    private SharedPreferences getPrefs()
    {
        // Modes live in a named preferences file, separate from the activity's own preferences,
        // where the scroll position is kept.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved shuffle mode, or null if there are no preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Null only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Defaults to SEQUENTIAL when no mode has been saved.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws if the stored string is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Gets the saved repeat mode, or null if there are no preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Shows a Toast
     *
     * @param message
     */
    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            // A single Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                // The text is replaced before showing, so the newest message is the one seen.
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Restores the list scroll position from stored preferences
     */
    private void restoreListPosition()
    {
        // The activity's own preferences hold listIndex, written by saveListPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to 0, the top of the list, when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                // Scrolls only; no row is selected.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list scroll position to stored preferences
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Only a fully visible row counts, so a partly scrolled first row is skipped.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, and becomes 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            // Nothing is saved without the layout manager, since no position can be read.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Store the playback state if a playlist is loaded
                    if (playlist != null)
                    {
                        // The player state name and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the activity is paused further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is using this activity's playlist
     *
     * @return
     */
    private boolean serviceHasThisPlaylist()
    {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if we can save to the external storage
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unusable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if we can write system settings
     * @return
     */
    private boolean canWriteSettings()
    {
        // Defaults to true for releases before API 23, which have no runtime write-settings check.
        boolean result = true;

        // From API 23 on, Settings.System.canWrite gives the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists
     */
    private void startRefreshAnimation()
    {
        // Without a menu item, the start is only recorded in startProgressPending, and
        // onCreateOptionsMenu starts it once the item exists. After a real start the flag is
        // cleared, because nothing is pending.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Without a menu item there is nothing to collapse, but the pending flag is still cleared.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops onCreateOptionsMenu from starting a spinner for a finished task.
        startProgressPending = false;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager loads the saved file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent loadIntent = new Intent("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.action.LOAD", null,
            this, Audio467678_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467678_playlist.json");
        // The age limit in milliseconds that the manager receives with the file name.
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Starts an expansion process for this playlist
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent, so the request does not hold on to this
        // activity.
        Intent expandIntent = new Intent("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio467678_PlaylistManager.class);
        // A fresh base playlist with the current modes and this activity's class name is built
        // from the same key as onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio467678/playlist_72";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The base playlist is placed in the manager's shared slot before the service is started.
        Audio467678_PlaylistManager.setSharedPlaylist(builder.build());

        // The four resource array ids describe the tracks for the manager to expand.
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio467678_track_files);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio467678_track_titles);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio467678_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio467678_track_types);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
            "Audio467678_playlist.json");
        // With this flag set the manager saves the expanded playlist to the file itself.
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Starts a save process for this playlist
     */
    private void savePlaylist()
    {
        // The manager saves whatever is in its shared slot to the named file.
        Intent saveIntent = new Intent("com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.action.SAVE", null,
            this, Audio467678_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467678_playlist.json");
        // Set before the service starts, so the save request always refers to this playlist.
        Audio467678_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Refreshes the player controls from the audio service
     */
    private void refreshPlayerUi()
    {
        // Connect to the controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is looked up on every call because onStop sets it to null.
        if (seekBar != null)
        {
            // Controls are enabled only while the service plays this playlist; in any other case
            // they show the no-track state.
            if ((audioService != null) && serviceHasThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Show selected track and total time in seekbar
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no status exists yet or it shows no_track,
                    // so an error or blank title set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeStr;
                    // -1 means no position, shown as 0:00 with the bar at 0.
                    int currentTime = audioService.getPosition();

                    // The bar and the text are set from the same value, so they agree.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeStr = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    // The duration, already used as the bar's maximum, is formatted for the total
                    // label; -1 shows 0:00.
                    int totalTime = audioService.getDuration();

                    // For example a total of -1 shows 0:00, while any other value goes through
                    // TimeFormatter.format.
                    timeStr = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeStr);

                    // Start the progress timer if needed
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh; only user drags seek, and only while
                // the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Progress set by code, as from the progress ticks, is ignored, so the bar
                        // does not seek itself.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The time text follows the drag even when no seek is sent.
                                if (serviceHasThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                // The label shows the dragged value at once, before the service
                                // reports a position.
                                String timeStr = TimeFormatter.format(progress);

                                setCurrentTimeText(timeStr);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without this playlist playing, the bar is disabled and reset and the controls
                // show no track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Swap play/pause button visibility
                updatePlayPauseButtons(false);

                // Show zero elapsed time and total time
                setCurrentTimeText("0:00");
                // Both time labels read 0:00 in the idle state.
                setTotalTimeText("0:00");

                // Show that there is no current track
                setTrackTitle(getString(R.string.no_track));

                stopStatusBlink();

                // The rows are redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
