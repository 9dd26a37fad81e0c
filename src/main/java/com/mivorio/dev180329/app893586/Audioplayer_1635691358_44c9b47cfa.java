/*
 * Runs a playlist screen: it builds the playlist or loads it through a playlist manager service,
 * binds to AudioService for playback and to AudioCacheService for offline copies, and keeps the
 * controls, seek bar and list rows in step with both services. Broadcasts from the playback
 * service, the playlist manager and the ringtone service arrive through three local receivers that
 * are registered in onStart and unregistered in onStop, the same window in which both services are
 * bound. The playlist field is shared by the UI, the receivers and the playback service, which
 * often holds the very same instance. Track details are fetched by background tasks whose
 * callbacks post to the main handler, moving the user from a progress dialog (id 3) to an info
 * dialog (id 2). Shuffle and repeat modes are kept in shared preferences and copied into the local
 * and service playlists.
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
import android.widget.AdapterView;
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
 * Implements the adapter's click and context-menu listener interfaces so rows in the RecyclerView
 * call back into this activity; updateAdapter passes the activity three times to the
 * PlaylistAdapter constructor for that reason.
 */
public class Audioplayer_1635691358_44c9b47cfa extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // region Instance variables
    int appNameId = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across a permission round trip;
     * -1 means no request is pending, and it is reset once a result or dialog dismissal has been
     * handled.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; onActivityResult only resumes the ringtone
     * flow when both fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the playlist is loaded and expanded by the playlist manager service instead of
     * being built directly from resources; it gates saving in onStop and reloading in onRestart,
     * and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are replaced by applyThemeColors, which runs at the end of onCreate and again
     * from onToolbarSwatchReady; the shuffle and repeat indicators use activeColor for on and
     * inactiveColor for off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These four flags decide which entries onCreateContextMenu adds, and onContextItemSelected
     * checks them again before acting, so clearing one removes both the entry and its handling.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShare = true;

    /**
     * Request to start track 0 once both the playlist and the service exist; cleared in
     * onServiceConnected or updateAdapter, whichever consumes it first.
     */
    private boolean autoPlayFirst;
    /**
     * Track index read from the AutoPlayTrack intent extra, -1 when absent; consumed and reset to
     * -1 by whichever of onServiceConnected and updateAdapter runs with both the playlist and the
     * service available.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item found in onCreateOptionsMenu, null while the menu has not been built
     * or when refresh is not offered; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner start was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved as StartProgressWhenActionReady
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set true when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls layout.
     */
    private int toolbarColor;
    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers clear it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Prevents a second bindService call for the audio service while an earlier one has not
     * connected yet; onStop resets it after unbinding so the next onStart binds again.
     */
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService for the cache service, so it turns true as soon as the
     * bind is accepted, before onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    private static boolean defaultEnabled = true;

    // endregion

    // region CacheSyncTask definition

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read from the worker thread;
         * cacheServiceConnection sets it before calling execute.
         */
        Audioplayer_1635691358_44c9b47cfa activity;

        /**
         * Walks the playlist and brings each cached entry's pinned flag and state in line with the
         * cache settings and with what the playback service is doing; returns Boolean true when
         * any entry was touched so onPostExecute knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            Playlist activityPlaylist = this.activity.playlist;
            boolean result = false;
            AudioCacheService cacheService = this.activity.audioCacheService;

            // Both the playlist and the cache service are needed; without either the task returns
            // false and the list is not redrawn.
            if (activityPlaylist != null && cacheService != null)
            {
                // The two settings are read once per run, so a setting changed during the scan
                // only takes effect on the next sync.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the playback service bound, the current item is known, so playing,
                // streaming and paused marks can be set or cleared as well as the pinned state.
                if (this.activity.audioService != null)
                {
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // current item, and the samePlaylist check further down keeps the playback
                    // marks from being applied to this list.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();

                    // isCancelled is checked on every pass, so the cancel issued in onStop ends
                    // the scan after the current item instead of running to the end.
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem thisItem = this.activity.playlist.getItem(i);

                        // Null entries are skipped and leave the result unchanged.
                        if (thisItem == null)
                        {
                            continue;
                        }

                        String uri = thisItem.uri;
                        boolean isCurrentItem = thisItem.isSameAs(currentItem);

                        if (cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // A pinned entry keeps its pin only while offline keeping is on and
                            // its file still exists. Example: with caching turned off the pin is
                            // cleared and the result becomes true; with caching on and the file
                            // present nothing changes.
                            if (cacheItem.pinned)
                            {
                                if (!(keepOffline && this.activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    cacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepOffline && this.activity.cachedFileExists(cacheItem.fileName))
                                {
                                    cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState previousState = cacheItem.state;

                            // Queued entries are downloaded only while auto-download is on, and
                            // only when the item is downloadable and not a live stream.
                            if (autoDownload && previousState == CacheItem.CacheState.QUEUED)
                            {
                                if (thisItem.isDownloadable() && !thisItem.type.isLiveStream())
                                {
                                    cacheService.downloadFile(thisItem.uri);
                                }
                            }
                            else if (previousState == CacheItem.CacheState.PLAYING || previousState == CacheItem.CacheState.STREAMING)
                            {
                                if (!samePlaylist || !isCurrentItem)
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state; this runs whether or not the cache had an entry for
                        // the uri, because it sits outside the containsItem block.
                        if (samePlaylist && isCurrentItem)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                result = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the pinned and downloaded rules run;
                    // playing, streaming and paused marks are left as they are.
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;

                        // Items the cache does not know are skipped without touching the result.
                        if (!cacheService.containsItem(uri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = cacheService.getCacheItem(uri);

                        // Same pin rule as above, but the continue statements skip the result flag
                        // when nothing had to change. Example: pinned with the file present
                        // continues, so result stays as it was.
                        if (cacheItem.pinned)
                        {
                            if (keepOffline && this.activity.cachedFileExists(cacheItem.fileName))
                            {
                                continue;
                            }

                            cacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            // Unpinned entries in any state other than DOWNLOADED are left alone.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }

                            if (keepOffline && this.activity.cachedFileExists(cacheItem.fileName))
                            {
                                cacheService.setItemFlag(uri, true);
                            }
                            else
                            {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        result = true;
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast and unboxing are safe here; the
            // list is redrawn only when the task was not cancelled, a change was made and the
            // RecyclerView still exists.
            Boolean didSomething = (Boolean)result;

            if (!this.isCancelled() && didSomething && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion CacheSyncTask definition

    // region StreamInfoCallback definition

    final class StreamInfoCallback implements StreamInfoTask.DownloadListener2
    {
        /**
         * Receives StreamInfoTask results for a live stream item; every effect on the UI reaches
         * the main thread through the activity's handler, either directly here or through
         * showTrackInfo.
         */
        private Audioplayer_1635691358_44c9b47cfa activity;
        private AudioItem item;

        public StreamInfoCallback(Audioplayer_1635691358_44c9b47cfa activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Posts the cleanup to the main thread; the trackInfoTask null check makes a second
         * cancel, such as the progress dialog's own cancel listener, do nothing.
         */
        public void onCancel()
        {
            if (this.activity.handler == null)
            {
                return;
            }

            this.activity.handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (activity.trackInfoTask != null)
                        {
                            activity.trackInfoTask = null;
                            activity.gettingTrackItem = null;
                            activity.removeDialog(3);
                        }
                    }
                });
        }

        /**
         * Error codes -1 and -3 store the html argument in lastBadHtml, which onPrepareDialog
         * later compares through isNewBadHtml before starting another stream query.
         */
        @Override
        public void onError(String html, int code)
        {
            switch (code)
            {
                case -1:
                case -3:
                    activity.lastBadHtml = html;
                    break;

                default:
                    break;
            }

            // Cleared before posting so a state saved from now on no longer carries this item and
            // a recreated activity will not restart the fetch.
            this.activity.gettingTrackItem = null;

            if (activity.handler == null)
            {
                return;
            }

            // The two-argument TrackInfoUpdateTask constructor marks the task as live stream, and
            // in that mode run only dismisses the progress dialog, so nothing else is shown after
            // an error.
            activity.handler.post(new TrackInfoUpdateTask(activity, item));
        }

        public void onProgress(int msSinceStart)
        {
        }

        public void onStart()
        {
        }

        @Override
        public void onStreamInfo(StreamInfo info)
        {
            // After a failure StreamInfoTask still delivers StreamInfo.empty(); onError has
            // handled it, so nothing is shown.
            if (info == StreamInfo.empty())
            {
                return;
            }

            activity.showTrackInfo(this.item, info);
        }
    }

    // endregion StreamInfoCallback definition

    // region TrackInfoResultCallback definition

    final class TrackInfoResultCallback implements TrackInfoCallback
    {
        /**
         * Receives tag results from AssetInfoTask or FileInfoTask for a local or downloadable item
         * and moves the result to the main thread through the activity's handler.
         */
        private Audioplayer_1635691358_44c9b47cfa activity;
        private AudioItem item;

        public TrackInfoResultCallback(Audioplayer_1635691358_44c9b47cfa activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Same guarded cleanup as the stream callback: only the first cancel while a task is
         * registered clears the fields and removes the progress dialog.
         */
        public void onCancel()
        {
            if (this.activity.handler == null)
            {
                return;
            }

            this.activity.handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (activity.trackInfoTask != null)
                        {
                            activity.trackInfoTask = null;
                            activity.gettingTrackItem = null;
                            activity.removeDialog(3);
                        }
                    }
                });
        }

        /**
         * On failure the info dialog is still shown, built by showTrackInfo from
         * StreamInfo.empty(), so it holds the item's own title and description with empty artist,
         * album, year and stream fields.
         */
        public void onFailure()
        {
            this.activity.gettingTrackItem = null;

            if (this.activity.handler == null)
            {
                return;
            }

            this.activity.handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TrackInfoResultCallback.this.activity.removeDialog(3);
                        TrackInfoResultCallback.this.activity.showTrackInfo(
                            TrackInfoResultCallback.this.item, StreamInfo.empty());
                    }
                });
        }

        public void onProgress(int msSinceStart)
        {
        }

        public void onStart()
        {
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            // A file without readable tags (null) takes the failure path.
            if (trackInfo == null)
            {
                this.onFailure();
                return;
            }

            // When the activity or its handler is gone the tags are dropped; nothing else is kept
            // from them.
            if (this.activity == null || this.activity.handler == null)
            {
                return;
            }

            // Uses the three-argument constructor, which selects the tag-copying path of
            // TrackInfoUpdateTask.
            this.activity.handler.post(new TrackInfoUpdateTask(this.activity, trackInfo, this.item));
        }
    }

    // endregion TrackInfoResultCallback definition

    // region TrackInfoUpdateTask definition

    class TrackInfoUpdateTask implements Runnable
    {
        /**
         * Chooses what run does: true, set by the two-argument constructor, only removes the
         * progress dialog; false copies the fetched tags into the activity and opens the info
         * dialog.
         */
        final private boolean isLiveStream;
        private AudioItem item;
        private TrackInfo trackInfo;
        private Audioplayer_1635691358_44c9b47cfa activity;

        private TrackInfoUpdateTask(Audioplayer_1635691358_44c9b47cfa activity, AudioItem item)
        {
            this.isLiveStream = true;
            this.activity = activity;
            this.item = item;
            this.trackInfo = null;
        }

        public TrackInfoUpdateTask(Audioplayer_1635691358_44c9b47cfa activity, TrackInfo trackInfo, AudioItem item)
        {
            this.isLiveStream = false;
            this.activity = activity;
            this.item = item;
            this.trackInfo = trackInfo;
        }

        @Override
        public void run()
        {
            // The progress dialog is removed in both modes, so neither an error nor a result
            // leaves it on screen.
            this.activity.removeDialog(3);

            if (!this.isLiveStream)
            {
                this.activity.trackInfoTitle = this.trackInfo.title;
                this.activity.trackInfoArtist = this.trackInfo.artist;
                this.activity.trackInfoAlbum = this.trackInfo.album;
                this.activity.trackInfoYear = this.trackInfo.year;

                // Empty or null tag titles fall back to the playlist item's title. Example: an
                // empty tag title with an item titled Intro shows Intro in the dialog.
                if (this.activity.trackInfoTitle == null || this.activity.trackInfoTitle.length() == 0)
                {
                    this.activity.trackInfoTitle = this.item.title;
                }

                this.activity.trackInfoDescription = this.trackInfo.description;

                // Description follows the same rule, falling back to the playlist item's
                // description when the tag is empty or null.
                if (this.activity.trackInfoDescription == null || this.activity.trackInfoDescription.length() == 0)
                {
                    this.activity.trackInfoDescription = this.item.description;
                }

                // Scroll position is reset so a new result opens at the top; onPrepareDialog later
                // scrolls to trackInfoScrollY.
                this.activity.trackInfoScrollY = 0;
                this.activity.showingTrackInfo = true;
                this.activity.showDialog(2);
            }
        }
    }

    // endregion TrackInfoUpdateTask definition

    // region TrackInfoFailureTask definition

    class TrackInfoFailureTask implements Runnable
    {
        /**
         * Posted when the progress dialog is prepared with no item to fetch, for example after
         * recreation once the fetch has finished, so the dialog is closed at once instead of
         * spinning with no task behind it.
         */
        private Audioplayer_1635691358_44c9b47cfa activity;

        TrackInfoFailureTask(Audioplayer_1635691358_44c9b47cfa activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            this.activity.removeDialog(3);
        }
    }

    // endregion TrackInfoFailureTask definition

    // region AudioCacheServiceReceiver definition

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // endregion AudioCacheServiceReceiver definition

    // region SetRingtoneReceiver definition

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // endregion SetRingtoneReceiver definition

    // region PlaylistManagerReceiver definition

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles results of the playlist manager service, which runs load, expand and save
            // work outside the activity and reports through local broadcasts.
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, since isSamePlaylist must
                // compare the service's list with the old playlist, not with the one just loaded.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the playlist field changes and then copied onto the loaded
                // playlist, so a reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1635691358_44c9b47cfa_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the loaded playlist's current index with the item the service is
                    // playing and hands the list to the service when that is the same playlist.
                    setPlaylistFromLoaded(playlist);

                    updateAdapter();
                    updateModeIndicators();
                    // Only a load writes the playlist back to disk here; the expand request
                    // already asks the manager to save after expanding.
                    savePlaylistToDisk();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        // resumePosition is set to 0 every time a playlist is handed to the
                        // service, in this file.
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused session of this playlist restarts the blinking time display after
                    // the reload.
                    if (audioService != null && serviceHasThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is built again by expansion
                // from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1635691358_44c9b47cfa_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromLoaded(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops after an expand result whether or not a playlist could be
                // taken from the manager.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must hold the name of a PlaylistStatus constant, because
                // valueOf throws IllegalArgumentException for any other string; only
                // ERROR_EXPANDING has an effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // endregion PlaylistManagerReceiver definition

    // region AudioServiceReceiver definition

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles broadcasts from the playback service and updates the controls and rows of
            // this screen.
            String action = intent.getAction();

            // Every broadcast is ignored while the service is unbound or playing another playlist,
            // so this screen's controls never show another list's playback.
            if (!serviceHasThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState)
                {
                    // While preparing, the pause button is shown, blinking stops and the seek bar
                    // and time are reset to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // On stop the title is cleared unless it already shows the no_track text.
                    // Example: a title of Song A becomes an empty string, while the no_track text
                    // stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the once-a-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    // On pause the play button comes back and the current time starts blinking
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn on every state change so each row's playback mark follows the
                // service; recyclerView is set in onCreate and is not checked for null here.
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
                    // The position uses the same unit as getPosition and getDuration, since it is
                    // written straight into the seek bar whose maximum is the duration.
                    int pos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

                // Non-empty text is blanked while the service is stopped, unless the title
                // currently shows the no_track text; empty or missing text is replaced by the
                // no_track string. Example: a stopped service sending Song A with title Song A
                // shown results in an empty title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in the track title slot; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // endregion AudioServiceReceiver definition

    // region Service connections

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs after onStart's bindService call; the binder wraps a reference to the service, and
        // later steps still check audioService for null before using it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            // The UI is refreshed first so the seek bar, times and buttons show the service's
            // state before any autoplay starts.
            refreshPlaybackUi();

            if (audioService != null && serviceHasThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives this activity's playlist
                // without autoplay resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track takes precedence over starting from the first track; both
                // requests are cleared once one of them has run.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Runs after the playlist may have been swapped for the service's instance, so the
            // indicators show the final modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The current cache file is set before the per-activity file is merged into it, and
            // only then is a fresh CacheSyncTask started to reconcile this playlist with the
            // cache.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1635691358_44c9b47cfa_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1635691358_44c9b47cfa.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // The loader reference is dropped when the cache service goes away.
            trackInfoLoader = null;
        }
    };

    // endregion Service connections

    // region Miscellaneous instance variables

    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    MetadataTask trackInfoTask;
    volatile String lastBadHtml;

    // endregion Miscellaneous instance variables

    // region Blinker

    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private SeekBar seekBar;
    /**
     * Toggled on each blink tick; the next tick applies the value and flips it again, so the time
     * view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Updates the seek bar and current time once a second. It posts itself again only while the
     * service reports playing, so the loop ends on its own after pause or stop, and it also ends
     * when onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 is written to the seek bar as is, while the text falls back
                    // to 0:00 instead of formatting -1.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audioplayer_1635691358_44c9b47cfa.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; startTimeBlink and
     * stopTimeBlink start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    // endregion Blinker

    // region Activity lifecycle methods

    @Override
    protected void onRestart()
    {
        // Coming back to a stopped screen, an expandable playlist is refreshed: an EXPANDED status
        // expands again, and a SAVED status loads the file if it is no older than 86400000 ms (24
        // hours).
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1635691358_44c9b47cfa_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the track info fields, the refresh and spinner flags and the title text so onCreate
     * can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress stores its item; onCreate treats a restored item as a sign that
        // track info was active.
        if (this.gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        // The key LastBad7Html is used as it stands; onCreate reads the same key.
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view so the reopened info dialog can
        // scroll back to the same place.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner flag is stored under StartProgressWhenActionReady so onCreateOptionsMenu can
        // start the spinner again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled and dropped so its callbacks find no task and
        // clear nothing on a destroyed screen.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;

        if (this.blinkTimer != null)
        {
            // The blink timer is stopped so its runnable no longer changes the time view.
            this.blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Writes the list scroll position, the player state and the current track to the activity
        // preferences before the screen leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read again on each start, so a preference changed while the screen was
        // stopped takes effect here.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; bindRequested stops a second bind before
        // the first has connected.
        if (!this.audioServiceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if (!this.cacheServiceBound)
        {
            // bindService returns true once the bind is accepted, so the flag is set before
            // cacheServiceConnection runs.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters all three
        // and nulls them, so every start registers them once. localBroadcastManager was set in
        // onCreate, which always runs before onStart.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the services have connected, so with no service the idle state is shown:
        // disabled seek bar, 0:00 times and the no_track title.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when expandable and when the manager reports no save or
        // expand in progress.
        if (this.playlistExpandable)
        {
            if (!Audioplayer_1635691358_44c9b47cfa_PlaylistManager.isSavingOrExpanding(this))
            {
                this.savePlaylistToDisk();
            }
        }

        // Cancels the cache sync; doInBackground checks isCancelled on each item and onPostExecute
        // does nothing after cancellation.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again; audioService itself is
        // only nulled in onDestroy.
        if (this.audioServiceBound)
        {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound)
        {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            // The cache service reference is dropped so later calls fall back to starting
            // AudioCacheService with intents.
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views ends the progress loop, which needs seekBar; refreshPlaybackUi
        // looks the seek bar up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so a stopped screen does not restart
        // it when the menu is built again.
        this.stopRefreshSpinner();
    }

    // endregion Activity lifecycle methods

    // region View.OnClickListener interface methods

    @Override
    public void onClick(View view)
    {
        // Handles the transport buttons and the shuffle and repeat indicators of the music
        // controls.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist; nothing happens while the service is not
            // bound.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, with a toast
            // when there is no playlist.
            if (this.serviceHasThisPlaylist())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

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
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with reason MANUAL and the rows are redrawn.
            if (this.serviceHasThisPlaylist())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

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
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each new mode.
            Playlist.RepeatMode repeatMode = currentRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }

    // endregion View.OnClickListener interface methods

    // region MivorioActivity overrides

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audioplayer_1635691358_44c9b47cfa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so all instances of this activity share one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsPermission. If the user granted write
        // settings and a request is pending, the ringtone flow continues, which may still ask for
        // storage permission; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                // We now have permission

                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.setRingtoneOrSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audioplayer_1635691358_44c9b47cfa_activity_title);

        // The controls are inflated from a stub; NO_ID leaves the inflated root with the id from
        // its layout, and the stub is hidden if inflation returns null.
        ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlStub.inflate();

            if (inflatedControls == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is required: later code such as playTrack and the receivers call getAdapter
        // on it without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks appNameId as not yet read.
        if (this.appNameId == -1)
        {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive = false;

        // Restores the track info, the title text and the refresh flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoActive is true when the track-info dialog or a fetch was active before
            // recreation. It then forces max age 0 below.
            trackInfoActive = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.gettingTrackItem != null)
            {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null)
            {
                // A restored title is shown at once; refreshPlaybackUi replaces it later only when
                // it is null or equals the no_track text.
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null)
        {
            // The AutoPlayTrack extra gives the track to start, with -1 meaning none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the manager is already loading or expanding, for example after recreation mid-load,
        // no new request is made and the result arrives through PlaylistManagerReceiver; on a
        // first create expandability is worked out here, on recreation it came from the saved
        // state.
        if (Audioplayer_1635691358_44c9b47cfa_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audioplayer_1635691358_44c9b47cfa_track_types,
                        R.array.Audioplayer_1635691358_44c9b47cfa_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // The spinner is only shown for an expansion; a load in progress shows none.
            if (Audioplayer_1635691358_44c9b47cfa_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_types,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_files);

            // An expandable playlist is loaded from its JSON file by the manager service; a
            // PLAYLIST_NOT_LOADED reply triggers expansion, and PLAYLIST_LOADED installs the
            // result.
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                long maxAge = this.showingTrackInfo || trackInfoActive ? 0L : 86400000L;
                this.requestPlaylistLoad(maxAge);
            }
            else
            {
                // Without expansion the playlist is built here from four resource arrays, with the
                // same key, source, modes and owner class as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1635691358_44c9b47cfa/playlist_80";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_files,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_titles,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_descriptions,
                    R.array.Audioplayer_1635691358_44c9b47cfa_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.currentShuffleMode();
                resourceExpander.repeatMode = this.currentRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                this.playlist = resourceExpander.build();

                this.updateAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs, the track info dialog and the progress dialog; their
     * contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Track info
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so the dialog is not marked as
                            // showing in the next saved state.
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
            }
            break;

            // Progress while track info is fetched
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch; the trackInfoTask null
                // check keeps the callbacks' own cancel cleanup from running twice.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with a share icon when shown,
        // otherwise removed from the menu.
        if (this.showShare)
        {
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
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set; a spinner start requested
        // before the menu existed is replayed here.
        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.refreshSpinning)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns handled or defers to the superclass; the shuffle items leave handled false, so the
     * superclass also sees them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Stop sends the stop action to the bound service; without a service it does nothing
            // but still counts as handled.
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            // The repeat items only change the mode when a playlist exists, and they are reported
            // as unhandled otherwise.
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.refresh:
            {
                // Refresh stores the list scroll position before expanding the playlist again, so
                // the reloaded list can scroll back to it.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.share:
            {
                // The share text is chosen in order: the service's now-playing text plus a remote
                // item's uri, else the local current item from buildNowPlaying, else the app name.
                // Example: text Song A on a remote item gives listening_to with Song A followed by
                // a space and the uri.
                String message = "";

                if (this.audioService != null && this.audioService.hasTrack())
                {
                    // If we have a current track and the current track has a stream title, share that

                    String text = this.audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track)))
                    {
                        message = this.getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlaying(this.playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                handled = true;
            }
            break;

            default:
            {
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the managed dialogs before each display: dialog 2 gets the stored track info fields,
     * and dialog 3 starts the fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled when the dialog is not meant to be showing or the view has not
            // been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null)
            {
                return;
            }

            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null)
            {
                // An empty or null title falls back to the track_has_no_title string.
                titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, divider and text are hidden together when its field is null
            // or empty. Example: an empty artist hides all three artist views, and the album
            // section starts directly below the title.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null)
                {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear == null || this.trackInfoYear.length() == 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null)
                {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

            if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog lays out; it only happens
                    // inside the description branch, so the saved position is restored only when a
                    // description is shown.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Showing the progress dialog starts the fetch: live streams use StreamInfoTask,
            // assets use AssetInfoTask and other items use FileInfoTask.
            if (this.gettingTrackItem != null)
            {
                AudioItem item = this.gettingTrackItem;

                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml gets no new query and shows the
                    // item's own info at once through showTrackInfo with StreamInfo.empty().
                    if (this.isNewBadHtml(item.uri))
                    {
                        this.gettingTrackItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    this.gettingTrackItem = item;
                    TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;

                        try
                        {
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder audio and uri a.mp3 open audio/a.mp3.
                            String assetPath = item.uri;
                            String folder = this.playlist.folder;

                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new TrackInfoUpdateTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (this.handler != null)
            {
                this.handler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

            if (menuItem != null)
            {
                SubMenu submenu = menuItem.getSubMenu();

                if (submenu != null)
                {
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                    if (menuItem != null)
                    {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);

            if (menuItem != null)
            {
                SubMenu submenu = menuItem.getSubMenu();

                if (submenu != null)
                {
                    // Repeat OFF and any unknown mode check repeat_mode_off; the other two modes
                    // check their own items.
                    int itemID = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = currentRepeatMode();

                    switch (repeatMode)
                    {
                        case ONE_TRACK:
                        {
                            itemID = R.id.repeat_mode_single;
                        }
                        break;

                        case ALL_TRACKS:
                        {
                            itemID = R.id.repeat_mode_all;
                        }
                        break;

                        default:
                            break;
                    }

                    menuItem = submenu.findItem(itemID);

                    if (menuItem != null)
                    {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the storage permission requests made by setRingtoneOrSound with the
        // sound type as request code; a grant continues with the pending track.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Pending values are cleared after every result, granted or not and for any request code.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
    {
        // -1 means no background color was found, so only the accent colors are updated.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    // endregion MivorioActivity overrides

    // region Context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Invalid indexes produce no menu. Every entry uses the track index as its item id and the
        // action as its group, which onContextItemSelected reads back.
        if (this.playlist == null || !this.playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(index);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the playlist has an item at this index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasPhone reports a phone radio.
        if (this.ringtoneEnabled && this.hasPhone())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group id selects the action, as set up by
     * onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info
            case 6:
            {
                // Storing the item before showing dialog 3 is what makes onPrepareDialog start the
                // fetch for it.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);

                    if (audioItem != null)
                    {
                        this.gettingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
            }
            break;

            case 1:
            {
                // Each sound action first needs permission to write system settings; when it is
                // missing a dialog explains it and then opens the system settings screen, and the
                // flow continues from onActivityResult.
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneOrSound(1, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneOrSound(2, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneOrSound(3, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

            case 4:
            {
                if (this.shareEnabled)
                {
                    // Builds a plain-text share intent for the selected track, falling back to the
                    // app name, with toasts when there is no playlist or item.
                    Intent sendIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String messageText = this.buildNowPlaying(audioItem);

                            if (messageText.length() == 0)
                            {
                                messageText = this.getString(R.string.listening_to,
                                    AppInfo.getAppName(this, this.appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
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

                    if (sendIntent != null)
                    {
                        this.startActivity(sendIntent);
                    }
                }
            }
            break;

            default:
            {
                // Groups 11 to 19 act on the cache and playback for the chosen track; any other
                // group goes to the superclass.
                switch (groupId)
                {
                    // Download and play when done
                    case 11:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntents match on request code and
                                // Intent.filterEquals, which ignores extras, so a shared code
                                // could bring back an earlier intent with another track's extras.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent(
                                    "com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                                if (playlist != null)
                                {
                                    serviceIntent.putExtra(
                                        "com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                                }

                                serviceIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1635691358_44c9b47cfa_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                                }

                                // A second PendingIntent, for a playlist manager load of the JSON
                                // file, travels with the play intent under its own request code.
                                Intent loadIntent = Audioplayer_1635691358_44c9b47cfa_PlaylistManager.newLoadIntent(
                                    this, "Audioplayer_1635691358_44c9b47cfa_playlist.json");
                                serviceIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, requestCode, serviceIntent, 0);

                                // With the cache service bound the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // that carries the uri, AUTOPLAY true and the same play
                                // PendingIntent.
                                if (playPendingIntent != null)
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else
                                    {
                                        Intent grabUrlIntent = new Intent(
                                            "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                        grabUrlIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                        grabUrlIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                        grabUrlIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(grabUrlIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                    // Download
                    case 12:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);

                            // Plain download applies to downloadable items that are not live
                            // streams; the bound service is used when present, else a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                            {
                                if (this.audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                else
                                {
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    case 13:
                    {
                        // Cancelling a download needs the bound cache service; without it the
                        // selection does nothing.
                        if (this.playlist != null && this.audioCacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null)
                            {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                    // Play
                    case 14:
                    // Groups 14 and 15 both start the selected track.
                    case 15:
                    {
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;

                    // Pause
                    case 16:
                    {
                        // Pause and stop act only when the selected row is the current track of
                        // the playlist the service holds; autoplay resume and resumePosition are
                        // cleared first.
                        if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                        }
                    }
                    break;

                    // Stop
                    case 17:
                    {
                        if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                        }
                    }
                    break;

                    // Start from the beginning
                    case 18:
                    {
                        // Restart seeks the service to 0 when the row is the current track, and in
                        // every case with a bound cache service resets the stored progress for the
                        // uri, then redraws the rows.
                        if (this.audioService != null && this.playlist != null)
                        {
                            boolean mustUpdate = false;

                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                            {
                                this.audioService.resumePosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);

                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                                }

                                mustUpdate = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                                mustUpdate = true;
                            }

                            if (mustUpdate)
                            {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    // Delete from cache
                    case 19:
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null)
                            {
                                // Deletion uses the bound cache service when present, otherwise
                                // starts AudioCacheService with a DELETE intent for the uri.
                                if (this.audioCacheService == null)
                                {
                                    Intent deleteIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                                else
                                {
                                    this.audioCacheService.deleteCached(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            break;
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    // endregion Context menu

    // region RecyclerView

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    // endregion RecyclerView

    // region Miscellaneous helper methods

    private String buildNowPlaying(AudioItem audioItem)
    {
        // Builds the listening_to text for one item. Example: title Song, artist A, year 2001 and
        // no album give Song (A, 2001); a remote item then gets a space and its uri. With no title
        // the uri alone is used, and with neither an empty string is passed to listening_to.
        String contentString = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                contentString = title;
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    contentString = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, contentString);
    }

    /**
     * The type and index are stored first, because the storage-permission result arrives later in
     * onRequestPermissionsResult and needs them. requestCode (1, 2 or 3) is passed on as the
     * permission request code.
     */
    private void setRingtoneOrSound(int requestCode, int trackIndex)
    {
        // Stored first because the storage permission result arrives later and needs both values.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without storage permission the request is made, after an explanation dialog when the
        // platform asks for one, and the method returns; onRequestPermissionsResult then continues
        // with the stored track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showPermissionDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode still holds requestCode at this point,
                                    // so the result comes back under the same code as the direct
                                    // request below.
                                    ActivityCompat.requestPermissions(
                                        Audioplayer_1635691358_44c9b47cfa.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Any button other than OK drops the pending request.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            return;
        }

        // With permission granted, the request code picks the RingtoneManager sound type for
        // setAsSound.
        switch (requestCode)
        {
            case 1:
            {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and offers to open the system write settings screen for this
     * package; the answer returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                            startActivityForResult(writeSettingsIntent, 50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * OK and cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String messageText,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void setPlaylistFromLoaded(Playlist playlist)
    {
        // Does nothing without a bound service or a playlist, so the service keeps whatever
        // playlist it had.
        if (this.audioService == null || playlist == null)
        {
            return;
        }

        Playlist servicePlaylist = this.audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.isEqualTo(this.playlist))
            {
                // When the service holds a different playlist it is left untouched and the loaded
                // list is not handed over.
                if (!servicePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }

                // If the item at the service's current index is still the one it plays, that index
                // is applied to the loaded list; otherwise the service's item is searched for,
                // first by item, then by uri. Example: the playing item moved from index 4 to 2 in
                // the reload, so index 2 becomes current.
                int currentIndex = servicePlaylist.getCurrentIndex();

                // If the service is not playing the item at its current index, look in the
                // freshly loaded playlist for the item the service has

                if (currentIndex == -1
                    || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        currentIndex = playlist.indexOf(currentItem);

                        if (currentIndex == -1)
                        {
                            currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // An index of -1 or out of range leaves the loaded playlist's own current index
                // unchanged.
                if (playlist.isValidIndex(currentIndex))
                {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            // The loaded playlist takes on the service's playback state.
            playlist.playerState = this.audioService.getState();
        }

        this.audioService.setPlaylist(playlist);
        this.audioService.resumePosition = 0;
    }

    private void showToast(String message)
    {
        // Null or empty messages are not shown.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setAsSound(int trackIndex, int soundType)
    {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ?
            this.playlist.getItem(trackIndex) : null;

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the sound type; its
        // replies come back as local broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * If the refresh item exists its action view is expanded now and the flag stays false;
     * otherwise the flag is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner()
    {
        boolean canWait;

        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            canWait = false;
        }
        else
        {
            canWait = true;
        }

        this.refreshSpinning = canWait;
    }

    /**
     * Collapses the refresh action view when present and always clears the pending spinner flag.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a device with a phone; only PHONE_TYPE_NONE
        // counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label; the callers only pass ringtone, notification or
     * alarm, and any other value throws IllegalArgumentException.
     */
    private String getSoundLabel(int soundCode)
    {
        int resID;

        switch (soundCode)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resID = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resID = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                resID = R.string.alarm_sound;
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundCode);
            }
        }

        return this.getString(resID);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns audio_event, the lower-cased activity type followed by _event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService cacheService = this.audioCacheService;
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the file at the path the cache service gives for the name.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    // endregion Miscellaneous helper methods

    // region Audio list

    private void updateAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved list position and runs any pending autoplay.
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audioplayer_1635691358_44c9b47cfa));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListIndex();

        if (this.playlist == null || this.audioService == null)
        {
            // Auto play needs both the playlist and the audio service
            return;
        }

        if (this.autoPlayTrack >= 0)
        {
            boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or when it is paused on a
            // different playlist. A paused session of this same playlist is never overridden.
            boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist);

            if (shouldPlay)
            {
                this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
        }
        else if (this.autoPlayFirst)
        {
            boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !isServicePlaylist);

            if (shouldPlay)
            {
                this.playTrack(0);
            }
        }

        // autoPlayFirst is cleared even when playback did not start, so a first-track request is
        // tried only once.
        this.autoPlayFirst = false;
    }

    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            // The current index is set before the playlist is handed to the service, so the
            // service receives the list already pointing at the chosen track.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

        // The adapter lookup doubles as a check that the index names a real row; without an item,
        // or without the service, nothing is played.
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the title view makes refreshPlaybackUi rewrite the title from the service's
            // now-playing text.
            this.trackTitleView = null;

            // When the service is not bound the same play intent is used to bind, and
            // onServiceConnected refreshes the UI instead.
            if (!this.audioServiceBound)
            {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar == null)
        {
            return;
        }

        // The controls are live only when the service plays this playlist; otherwise the idle
        // state below is shown.
        if (this.audioService != null && this.serviceHasThisPlaylist())
        {
            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack())
            {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is rewritten only when the view is gone, no title was set or it shows
                // the no_track text, so a restored or error title survives a refresh.
                if (this.trackTitleView == null || this.statusText == null
                    || this.statusText.equals(this.getString(R.string.no_track)))
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String currentTime;

                if (position != -1)
                {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else
                {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                this.setCurrentTime(currentTime);

                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00 instead of a formatted negative time.
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            // User drags seek the service only when it plays this playlist, but the time label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (serviceHasThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        // Idle state: disabled seek bar at 0, play button, 0:00 times, the no_track title, no
        // blinking, and redrawn rows.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopTimeBlink();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    // endregion Audio list

    // region App settings preferences

    private SharedPreferences getAppPreferences()
    {
        return this.getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; since savedShuffleMode supplies SEQUENTIAL when nothing is
     * stored, the playlist and service fallbacks only apply when the preferences object is null.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as for shuffle: saved preference, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAppPreferences();

        if (preferences != null)
        {
            // valueOf throws for a stored string that is not a ShuffleMode name; a missing key
            // gives SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getAppPreferences();

        if (preferences != null)
        {
            // A missing REPEAT_MODE key gives OFF; any other stored string must be a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void restoreListIndex()
    {
        // Uses the activity's own preferences, a different store from getAppPreferences; position
        // 0 is used when nothing was saved.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // When no row is completely visible, -1 is stored as 0 so restoreListIndex scrolls to
            // the top.
            int topItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topItemIndex == -1)
            {
                topItemIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", topItemIndex);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The local playlist is shuffled when shuffle is turned on; the service's playlist is then
        // shuffled only if it exists and hasSameOrder reports a different order from the local
        // one.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = this.getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key savedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            // SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the icon and
            // uses the active color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                }
                break;

                case SHUFFLE:
                {
                    color = this.activeColor;
                }
                break;

                default:
                {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service and the local playlist get the mode separately, then it is stored under
        // REPEAT_MODE and the indicator is updated.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = this.getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            int color;

            // OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatImage.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                }
                break;

                case ONE_TRACK:
                {
                    repeatImage.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                }
                break;

                case ALL_TRACKS:
                {
                    repeatImage.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                }
                break;

                default:
                {
                    repeatImage.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes both indicators from the modes that currentShuffleMode and currentRepeatMode
     * report.
     */
    private void updateModeIndicators()
    {
        this.updateShuffleIndicator(this.currentShuffleMode());
        this.updateRepeatIndicator(this.currentRepeatMode());
    }

    // endregion App settings preferences

    // region Playlist loading and saving

    private void requestPlaylistLoad(long maxAge)
    {
        // Asks the manager to load the JSON playlist file, passing maxAge as MAX_AGE_MILLISECS; a
        // max age of 0 is used when track info was active during recreation.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1635691358_44c9b47cfa_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1635691358_44c9b47cfa_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void expandPlaylist()
    {
        // The loaded playlist is seeded with the key, source, modes and owner before the expand
        // request is sent, and SAVE_AFTER_EXPANDING asks the manager to write the result to the
        // JSON file.
        Context context = this.getApplicationContext();

        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.EXPAND",
            null, context, Audioplayer_1635691358_44c9b47cfa_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1635691358_44c9b47cfa/playlist_80";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audioplayer_1635691358_44c9b47cfa_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1635691358_44c9b47cfa_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1635691358_44c9b47cfa_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1635691358_44c9b47cfa_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1635691358_44c9b47cfa_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1635691358_44c9b47cfa_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshSpinner();
    }

    /**
     * The playlist is handed over through setLoadedPlaylist because the save intent carries only
     * the file name.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1635691358_44c9b47cfa_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1635691358_44c9b47cfa_playlist.json");
        Audioplayer_1635691358_44c9b47cfa_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    // endregion Playlist loading and saving

    // region Time and title display

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved and compared later.
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The current time view is looked up lazily and cached.
     */
    private void setCurrentTime(String currentTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Resets the seek bar, finding it again if onStop cleared it, and sets the time to 0:00.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startTimeBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * The view is made visible again after stopping, so the time does not stay hidden if a blink
     * tick left it invisible; with no time view the timer is not stopped.
     */
    private void stopTimeBlink()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    // endregion Time and title display

    // region Button control visibility and colors

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist. Example: while the
        // service plays another list, this screen still shows play.
        boolean currentPlaylist = playing && this.serviceHasThisPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (currentPlaylist)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (currentPlaylist)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the service is unbound, when there is no local playlist, or when the service
     * holds a different playlist.
     */
    private boolean serviceHasThisPlaylist()
    {
        return this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // endregion Button control visibility and colors

    // region Theme colors

    private void applyThemeColors(int accentColor)
    {
        // With -1 the accent color comes from the toolbar theme, and if no theme is set
        // activeColor keeps its earlier value.
        if (accentColor == -1)
        {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resID != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resID));

                this.activeColor = accentColor;
            }
        }
        else
        {
            this.activeColor = accentColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme gives its secondary text color.
        this.inactiveColor = this.activeColor;
        int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resID != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resID), this.activeColor);
        }

        // Transport buttons, title and both times use the active color; the shuffle and repeat
        // indicators start in the inactive color until their update methods run.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    // endregion Theme colors

    // region Track info methods

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The task fields are cleared right away on the calling thread; the dialog work is posted
        // to the main thread.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (this.handler != null)
        {
            this.handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        String shoutcast = "";

                        // StreamInfo.empty() is compared by identity, so only the shared empty
                        // instance counts as no stream data. Example: song title Tune under item
                        // Radio gives Radio, two line separators, then Tune.
                        if (streamInfo != null && streamInfo != StreamInfo.empty())
                        {
                            String separator = System.getProperty("line.separator");

                            if (streamInfo.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // A nonzero status shows online, zero offline, followed on separate
                            // lines by the listener counts, peak, maximum and bitrate.
                            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast += (separator + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners));
                            shoutcast += (separator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                            shoutcast += (separator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                            shoutcast += (separator + getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        Audioplayer_1635691358_44c9b47cfa.this.trackInfoShoutcast = shoutcast;
                        // Tag fields are emptied so values from an earlier file do not show for a
                        // stream.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    private boolean isNewBadHtml(String currentUri)
    {
        // True unless the uri is null or equals lastBadHtml.
        return currentUri != null && !currentUri.equals(this.lastBadHtml);
    }

    // endregion Track info methods
}
