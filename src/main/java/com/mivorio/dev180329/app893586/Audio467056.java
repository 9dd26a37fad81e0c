/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and forwards play, pause, skip, seek, shuffle and repeat
 * requests to a bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes that, so the service connections and
 * receivers are only live between those two calls. Playlist loading and expansion run in
 * Audio467056_PlaylistManager, which answers through PlaylistManagerReceiver, while playback state
 * arrives through AudioServiceReceiver and a one-second progress poll. Shuffle and repeat choices
 * persist in a private SharedPreferences file and the list scroll position in the activity's own
 * preferences, and long-pressing a row offers track info, sound setting, sharing and cache
 * actions.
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item and
 * context-menu listener, so a tap on a PlaylistAdapter row reaches onItemClick and a long press
 * reaches onCreateContextMenu(ContextMenu, int).
 */
public class Audio467056 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is null until onCreate builds it or the playlist manager
     * delivers it, and most methods check for that. When the service already holds the same
     * playlist, onServiceConnected replaces this with the service's instance so both work on one
     * object.
     */
    private Playlist currentPlaylist;
    /**
     * Looked up again in refreshPlaybackUi and in the Stopped broadcast case, and cleared in
     * onStop, so every use checks it for null first.
     */
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager: onStart creates and registers it when the field is null, and onStop
     * unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Found lazily in setTrackTitle and cleared in onStop and playTrack, so the next title update
     * looks the view up again. refreshPlaybackUi also treats a null value as a reason to reload
     * the title from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand, rather than one built directly in onCreate. It is saved with the instance state and
     * decides what onRestart reloads and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;

    private static boolean firstStart = true;

    /**
     * Contents of the track info dialog. They are filled by onTrackInfoLoaded or by the
     * TrackInfoCallback in onPrepareDialog, read when the dialog is prepared, and saved and
     * restored with the instance state so the dialog keeps its text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
     * and cleared when the fetch ends or is cancelled; a non-null value is saved as a Parcelable,
     * and onCreate then treats the dialog as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask trackInfoTask;

    /**
     * URI of the last live stream whose info lookup returned the empty result. isNotLastBadHtml
     * compares against it so that stream is not queried again; it is written in the StreamInfoTask
     * callback and saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it
     * while the dialog shows, onPrepareDialog reapplies it, and new info always resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for the info dialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach the dialog's child views.
     */
    private View trackInfoView;

    /**
     * Set from bindService's return value in onStart, set again when the connection arrives, and
     * cleared in onStop and on disconnect; while it is true onStart does not bind the cache
     * service again.
     */
    private boolean cacheBound;
    /**
     * The bound cache service, or null outside a connection. CacheSyncTask does nothing without
     * it, and several context menu actions fall back to sending AudioCacheService intents when it
     * is null.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheCallback;

    /**
     * Records that the refresh animation was requested before the menu's refresh item existed;
     * onCreateOptionsMenu replays the request. It is saved with the instance state so the spinner
     * comes back after recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only when the playlist is
     * expandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    /**
     * The background reconciliation started on every cache service connection; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background color reported by onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Feature switches for the context menu. Each one both adds its entry in onCreateContextMenu
     * and gates the matching action in onContextItemSelected; shareActionEnabled instead decides
     * whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Reconciles the cache service's per-item records with the current playlist and the player's
     * state off the UI thread, then redraws the list if any record changed. The caller must set
     * activity before execute, as cacheConnection does, because doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio467056 activity;

        @Override
        protected final Object doInBackground(Object[] sParams)
        {
            // Becomes the task result; onPostExecute redraws the list only when it is true.
            boolean changed = false;
            // Read once into a local, because onStop sets the activity's field to null on the UI
            // thread while this loop may still be running.
            AudioCacheService cacheService = activity.cacheService;

            if (activity.currentPlaylist != null && cacheService != null)
            {
                // Both settings are read once per run, so a change made during the loop takes
                // effect only on the next sync.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound player the loop also writes the current track's playing, streaming
                // or paused state and stops stale playing records; without one, only the pinned
                // and DOWNLOADED file checks in the else branch run.
                if (activity.audioService != null)
                {
                    // When the service is playing another playlist, currentTrack is
                    // AudioItem.empty(), and the playback-state step at the end of each iteration
                    // is skipped anyway by the playlistIsPlaying check.
                    boolean playlistIsPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.currentPlaylist.size();

                    for (int i = 0; i < numItems; ++i)
                    {
                        // Checked before each item so cancel(true) from onStop ends the scan
                        // early; records already changed in this run stay changed.
                        if (isCancelled()) break;

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        // A null entry is skipped rather than failing the whole sync.
                        if (item == null) continue;

                        String playlistItemUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        // Only items the cache service already tracks get their records reconciled
                        // here; every item still reaches the playback-state step below.
                        if (cacheService.containsItem(playlistItemUri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(playlistItemUri);
                            // A pinned item keeps its flag only while caching is enabled and its
                            // cached file exists on disk. Example: caching disabled in settings,
                            // so setItemFlag(uri, false) clears the flag and changed becomes true;
                            // with caching on and the file present nothing changes.
                            if (cacheItem.pinned)
                            {
                                boolean resetState = false;
                                if (!cachingEnabled)
                                {
                                    // caching was turned off
                                    resetState = true;
                                }
                                else
                                {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // cache file is missing
                                        resetState = true;
                                    }
                                }
                                if (resetState)
                                {
                                    cacheService.setItemFlag(playlistItemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item is reset to NONE when caching is off or its
                                // file is gone, and otherwise gets its flag set; both outcomes
                                // mark the list as changed.
                                boolean resetState = false;
                                if (!cachingEnabled)
                                {
                                    // caching was turned off, so set to NONE
                                    resetState = true;
                                }
                                else
                                {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // cache file is missing, so set to NONE
                                        resetState = true;
                                    }
                                }
                                if (resetState)
                                {
                                    cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    cacheService.setItemFlag(playlistItemUri, true);
                                }

                                changed = true;
                            }

                            // A QUEUED item starts downloading here when auto-download is enabled,
                            // but only if the item is downloadable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                // start downloading now
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record that belongs to a track the
                                // service is not currently playing from this playlist is moved to
                                // STOPPED, so only one row can show as playing.
                                if (!playlistIsPlaying || !isCurrentTrack)
                                {
                                    cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Only the service's current track, and only when the service holds this
                        // playlist, takes its state from the player.
                        if (!playlistIsPlaying || !isCurrentTrack) continue;

                        // isPlaying is checked before isPaused; a stopped player leaves the
                        // current track's record as it is.
                        if (activity.audioService.isPlaying())
                        {
                            // Streaming playback is recorded as STREAMING and other playback as
                            // PLAYING, the two states that the stale-record check above moves to
                            // STOPPED.
                            if (activity.audioService.isStreaming())
                                cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.STREAMING);
                            else
                                cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else // activity.audioService == null
                {
                    // Without a bound player only the pinned and DOWNLOADED checks run; playing
                    // records are neither set nor stopped, since there is no current track to
                    // compare against.
                    int numItems = activity.currentPlaylist.size();

                    for (int i = 0; i < numItems; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;

                        String playlistItemUri = item.uri;
                        if (cacheService.containsItem(playlistItemUri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(playlistItemUri);
                            if (cacheItem.pinned)
                            {
                                boolean resetState = false;
                                if (!cachingEnabled)
                                {
                                    // caching was turned off
                                    resetState = true;
                                }
                                else
                                {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // cache file is missing
                                        resetState = true;
                                    }
                                }
                                if (resetState)
                                {
                                    cacheService.setItemFlag(playlistItemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean resetState = false;
                                if (!cachingEnabled)
                                {
                                    // caching was turned off, so set to NONE
                                    resetState = true;
                                }
                                else
                                {
                                    boolean fileExists = activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // cache file is missing, so set to NONE
                                        resetState = true;
                                    }
                                }
                                if (resetState)
                                {
                                    cacheService.setItemStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    cacheService.setItemFlag(playlistItemUri, true);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground. The whole adapter is notified because the
         * task does not track which rows changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter tempAdapter = activity.recyclerView.getAdapter();

                    if (tempAdapter != null)
                    {
                        tempAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves the file name to a path through the cache service and checks that it exists on
     * disk. Returns false with no service or a null or empty name, so CacheSyncTask treats such
     * items as having no cached file.
     */
    private boolean cacheFileExists(String fileName)
    {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Builds share text as the title followed by album, artist and year in parentheses, with the
     * URI appended for remote items, then wraps it in the listening_to string. Example: title
     * Song, no album, artist Band, year 1999 gives Song (Band, 1999). An untitled item uses only
     * its URI, and a null item leaves the inner text empty.
     */
    private String getTrackDescription(AudioItem item)
    {
        String trackDescription = "";
        if (item != null)
        {
            boolean hasTitle = (item.title != null && item.title.length() > 0);
            if (hasTitle)
            {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                trackDescription = item.title;

                // Parentheses are added only when at least one of album, artist or year is
                // present; the fields keep that order and are joined by a comma and a space.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";
                    if (hasAlbum)
                    {
                        trackDescription += item.album;
                        if (hasArtist)
                            trackDescription += ", " + item.artist;
                        if (hasYear)
                            trackDescription += ", " + item.year;
                    }
                    else if (hasArtist)
                    {
                        trackDescription += item.artist;
                        if (hasYear)
                            trackDescription += ", " + item.year;
                    }
                    else if (hasYear)
                    {
                        trackDescription += item.year;
                    }
                    trackDescription += ")";
                }

                // Only remote items get their URI appended, separated from the title part by one
                // space.
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.uri;
                }
            }
            else
            {
                // Without a title the URI is the whole inner text; no parentheses and no second
                // copy of the URI are added.
                boolean hasFilename = (item.uri != null && item.uri.length() > 0);
                if (hasFilename)
                    trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Handles the player's local broadcasts. Every action is ignored unless the service holds this
     * activity's playlist, so broadcasts about another playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Also returns early while the service is unbound or the playlist is still null.
            if (!serviceHasThisPlaylist())
                return;

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the sender must put a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateStr);

                switch (state)
                {
                    // Preparing shows the new title and resets position and time to zero while the
                    // next track buffers; the pause button appears because playback is about to
                    // start.
                    case Preparing:
                        if (audioService != null)
                        {
                            String newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }
                        // stopBlinking stops the blink timer and leaves the time visible. It is
                        // called for every state except Paused.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before it is reset to zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title unless it already shows no_track, so a stopped player
                        // does not keep showing the old track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // refreshPlaybackUi reloads duration, position and title, and restarts the
                    // one-second progress poll while the player plays.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blink timer instead of stopping it, so the current time
                    // flashes until a later state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can show the new playing
                // state; recyclerView is set in onCreate and used here without a null check.
                RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();

                if (tempAdapter != null)
                {
                    tempAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar has not been found.
                if (seekBar != null)
                {
                    // The same value is the seek bar's progress and, formatted by TimeFormatter,
                    // the current time text, so it is in the units of getDuration, which sets the
                    // bar's maximum in refreshPlaybackUi.
                    int nowPlayingPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nowPlayingPosition);
                    String cPos = TimeFormatter.format(nowPlayingPosition);
                    setCurrentTime(cPos);
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked only when the
                // player is stopped and the title is not already no_track, matching the Stopped
                // case above.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
            {
                // new track is being buffered
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title; a null message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from Audio467056_PlaylistManager. The loaded or expanded playlist is read
     * from the manager's static getCurrentPlaylist rather than from the intent, so each broadcast
     * only signals that it is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before currentPlaylist is replaced: the service takes the new list only
                // if it has none or already holds the old one, so a different playlist playing in
                // the service is left alone.
                boolean serviceTakesPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The modes are read before the swap, so the saved preferences, or the old
                // playlist's modes, override whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467056_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Aligns the new list's current index with the track the service is playing
                    // and hands the list over before the adapter redraws.
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateModeIndicators();

                    // Writes the loaded playlist back through the manager's SAVE action, which
                    // also makes it the manager's current playlist.
                    savePlaylistToFile();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }

                    // Called after the possible setPlaylist so serviceHasThisPlaylist, and with it
                    // the seek bar and buttons, reflect the new list.
                    refreshPlaybackUi();

                    // A paused player of this playlist starts the time label blinking, as the
                    // Paused broadcast would.
                    if (audioService != null && serviceHasThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built from the resource arrays and
                // expanded instead; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same swap as PLAYLIST_LOADED but without saving here, since expandPlaylist
                // asks the manager to save after expanding, and without refreshing the playback
                // controls. The refresh animation stops even when no playlist came back.
                boolean serviceTakesPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467056_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager reports a PlaylistStatus name, which valueOf turns back into a
                // constant and throws for unknown names; only ERROR_EXPANDING needs action, to
                // stop the spinner started by expandPlaylist.
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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

    // Hands the given playlist to the audio service, keeping the position of the track it is playing
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            // When the service has no playlist yet, the index alignment is skipped and the new
            // list is simply handed over below.
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null)
            {
                Playlist.prepare();
                // Identical content needs no index alignment; only the player state is copied.
                if (!tempPlaylist.isEqualTo(currentPlaylist))
                {
                    // A different playlist in the service is left in place and nothing is handed
                    // over.
                    if (!tempPlaylist.isSamePlaylist(playlist))
                        return;

                    // The service list's own index is trusted only if it points at the item the
                    // service is actually playing; otherwise the item is searched in the new list,
                    // first with indexOf, then with indexOfUri. Example: the service plays the
                    // track whose URI sits at index 4 in the new list, so playlistPosition becomes
                    // 4.
                    int playlistPosition = tempPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(tempPlaylist.getItem(playlistPosition), audioService.getCurrentItem()))
                    {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null)
                        {
                            playlistPosition = playlist.indexOf(tempItem);
                            if (playlistPosition == -1)
                            {
                                playlistPosition = playlist.indexOfUri(tempItem.uri);
                            }
                        }
                        else
                        {
                            playlistPosition = -1;
                        }
                    }
                    // An index of -1, or one the new list does not hold, leaves the new list's
                    // current index unchanged.
                    if (playlist.isValidIndex(playlistPosition))
                    {
                        playlist.setCurrentIndex(playlistPosition);
                    }
                }
                // Copies the service's state into the list, which saveListState later stores under
                // playerState.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever service and playlist exist and the early return was not taken;
            // resumePosition is reset to 0 as at every setPlaylist call in this class.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Redraws both indicator buttons from the modes getShuffleMode and getRepeatMode report, which
     * prefer the saved preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The options menu's refresh item, expanded as a progress indicator; null before the menu
     * exists or when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * serviceBound is set by the connection callback and bindRequested as soon as bindService is
     * called; together they keep onStart from binding again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * Reconciles the activity and the player once the binding completes, including any track
     * requested through the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is this app's ServiceBinder; its serviceReference can yield null, which
            // the checks below handle.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so they reflect the service before the playlist is
            // reconciled below.
            refreshPlaybackUi();

            if (audioService != null)
            {
                if (serviceHasThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // An empty service takes this list with auto-resume off. If the service already holds
            // the same playlist, its instance replaces ours and the adapter switches to it, so
            // screen and service share one object.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (currentPlaylist.isSamePlaylist(tempPlaylist))
                {
                    currentPlaylist = tempPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (tempAdapter != null)
                    {
                        tempAdapter.setPlaylist(tempPlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent is played once, now that
                // service and playlist both exist, and -1 marks it consumed; pendingAutoPlay plays
                // the first track instead.
                if (autoPlayTrack >= 0)
                {
                    // play the track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are refreshed even without a playlist, from the saved modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Leaves bindRequested set, so onStart does not bind again until onStop resets both flags.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service and starts a sync of its records against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference is used directly; the cache calls below assume it yields a
            // service.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and merges this activity's own cache file into it
            // before the sync below reads item records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467056_cache.dat");
            // A new sync runs on every connection; activity is set before execute because
            // doInBackground reads it immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio467056.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind again; cacheService keeps its value
            // until onStop.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking stops it
     * and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible is the visibility this tick applies. Example: starting from false,
                // ticks give INVISIBLE, VISIBLE, INVISIBLE and so on.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the seek bar and current time. It
     * reposts itself only while isPlaying is true, so a pause or stop ends the loop, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String cPos = TimeFormatter.format(position);
                        setCurrentTime(cPos);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reposted on the seek bar, so the poll runs on the UI thread that owns the
                    // views.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Ends a live-stream info lookup: clears the task and item, then on the UI thread swaps the
     * progress dialog for the info dialog. A null or empty result shows only the title and
     * description.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadata = "";
                    // The empty result is compared by reference with ==, as in the StreamInfoTask
                    // callback.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String newl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        String streamTitle = result.getSongTitle();
                        // A non-empty stream song title is added below the item title after a
                        // blank line.
                        if (streamTitle.length() > 0)
                            trackInfoTitle += newl + newl + streamTitle;

                        // status 0 reads as offline and any other value as online; listener
                        // counts, peak and maximum listeners and bitrate follow, one per line.
                        metadata += (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        metadata += newl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        metadata += newl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        metadata += newl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        metadata += newl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }

                    trackInfoShoutcast = metadata;
                    // Artist, album and year are emptied, which makes onPrepareDialog hide those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
    }

    /**
     * Resource id of the app name used in share text when no track text is available; looked up
     * once in onCreate.
     */
    int appInfoId = -1;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra. It is played once service and
     * playlist both exist, in onServiceConnected or refreshList, whichever first runs with both
     * present, and then reset to -1.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * SHUFFLE tints the icon with primaryColor; any other mode resets the shuffle icon and tints
     * it with secondaryColor. The view is looked up on every call and skipped when absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, saves it under PLAYLIST_MODE
     * and optionally toasts. Turning shuffle on reshuffles the local list; the service list is
     * reshuffled only when its order differs from the local one, so a playlist object shared by
     * both is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String textFeedback)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String key = "PLAYLIST_MODE";
                // Stores the enum name; getSavedShuffleMode reads it back with valueOf, which
                // throws for a name that is no longer a constant.
                editor.putString(key, shuffleMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (textFeedback != null && textFeedback.length() > 0)
        {
            showToast(textFeedback);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
     * primaryColor, while OFF and any other mode use the plain repeat icon with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat mode reaches the service through its own setRepeatMode rather than
     * its playlist; it is also stored on the local playlist and saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String textFeedback)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (textFeedback != null && textFeedback.length() > 0)
        {
            showToast(textFeedback);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when playing and the service holds
     * this playlist, so another playlist's playback shows the play button here. Both views are
     * looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && serviceHasThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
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
            if (showPauseButton)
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
     * False for a null URI or for the stream recorded in lastBadHtml, so onPrepareDialog skips a
     * new lookup and shows an empty result for it.
     */
    private boolean isNotLastBadHtml(String contentUri)
    {
        return contentUri != null && !contentUri.equals(lastBadHtml);
    }

    /**
     * True while the info dialog is open. It is saved with the instance state and, in onCreate,
     * decides the maximum age passed to startPlaylistLoad.
     */
    boolean showingTrackInfo;

    /**
     * Second step of setting a sound, after WRITE_SETTINGS. It checks WRITE_EXTERNAL_STORAGE and
     * asks for it, with a rationale dialog when the system suggests one; once granted, it maps
     * menu type 1, 2 or 3 to a RingtoneManager type and calls setRingtone. The menu type is also
     * the permission request code, which onRequestPermissionsResult maps back the same way.
     */
    private void setRingtoneWithPermission(int ringtoneTypeInt, int itemIndex)
    {
        // Saved because the permission result carries only the request code, not the track.
        this.pendingRingtoneType = ringtoneTypeInt;
        this.pendingTrackPosition = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, the same value the direct
                                // request below uses.
                                ActivityCompat.requestPermissions(Audio467056.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later result cannot
                                // act on it.
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // No rationale is needed, so the system prompt appears directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneTypeInt);
            }
        }
        else
        {
            // Menu type 3 maps to TYPE_ALARM. The RingtoneManager types passed on are the ones
            // getRingtoneTypeName accepts. Any other type does nothing here, but still clears the
            // pending fields.
            switch (ringtoneTypeInt)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.LOAD", null, this, Audio467056_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467056_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A pending sound request: menu type 1 ringtone, 2 notification or 3 alarm, plus the row
     * index, or -1 in both for none. It survives the trip to the settings screen and the
     * permission prompt.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * On return from the write settings screen the result code is ignored and canWriteSettings is
     * checked again. If writing is now allowed, the pending request resumes at the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last text passed to setTrackTitle. It is compared with no_track to tell a real title from
     * the placeholder and is saved with the instance state.
     */
    private String statusText;

    /**
     * Request codes 1 to 3 are the menu ringtone types, mapped to the RingtoneManager types as in
     * setRingtoneWithPermission. The pending fields are cleared after every result, including
     * codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Any other request code belongs to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio467056_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities' class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Private preferences file for the shuffle and repeat modes; separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist, then the service, then OFF. Because
     * getSavedRepeatMode defaults to OFF when nothing is stored, the fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rm = getSavedRepeatMode();
        if (rm == null)
        {
            if (currentPlaylist != null)
                rm = currentPlaylist.repeatMode;
            else
            if (audioService != null)
                rm = audioService.getRepeatMode();
            else
                rm = Playlist.RepeatMode.OFF;
        }

        return rm;
    }

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL; the saved value defaults to
     * SEQUENTIAL too, so the fallbacks only apply without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode sm = getSavedShuffleMode();
        if (sm == null)
        {
            if (currentPlaylist != null)
                sm = currentPlaylist.shuffleMode;
            else
            if (audioService != null)
                sm = audioService.getShuffleMode();
            else
                sm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return sm;
    }

    /**
     * valueOf throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String rmStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(rmStr);
        }

        return rm;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String rmStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(rmStr);
        }

        return sm;
    }

    /**
     * Builds an AUTOMATIC playlist shell with the current modes, publishes it as the manager's
     * current playlist, then asks the manager to expand it from the track resource arrays and save
     * the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467056_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String folder = "Audio467056/playlist_55";
        expander.key = folder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();

        // The playlist reaches the manager through its static setter, since the intent carries
        // only resource ids and the file name.
        Audio467056_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467056_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467056_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467056_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467056_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467056_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position and handles any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Initialize the recyclerview
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio467056));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Precedence is isStopped() || (isPaused() && !playlistIsPlaying): a stopped
                // player starts the track, a paused one only if it is paused on another playlist,
                // and a playing one is not interrupted. The request is consumed in every case.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: return before the flags are cleared.
                if (!pendingAutoPlay)
                    return;

                boolean playlistIsPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Scrolls to the first fully visible position saved by saveListState, or to the top when none
     * was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Called from onPause and before a refresh. It also records the playlist's player state name
     * and current index alongside the scroll position.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when unbound or without a playlist; otherwise whether the service's playlist is the
     * same playlist according to isSamePlaylist.
     */
    private boolean serviceHasThisPlaylist()
    {
        if (audioService == null || currentPlaylist == null)
            return false;

        return currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Request code for the system write settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result
     * stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs MEDIA_MOUNTED, which excludes read-only and removed storage.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Managed dialog id for the info dialog; the progress dialog uses DIALOG_GETTING_TRACK_INFO.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Creates each managed dialog once; showDialog then calls onPrepareDialog before every show,
     * which fills the info view or starts the fetch. removeDialog discards the instance so the
     * next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
                        // refilling the view and the saved state no longer marks the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so it is created
                // fresh next time; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio467056.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section or hides it when its value is empty. For the
     * progress dialog, starts the fetch that fits the item type; the fetch result then removes the
     * progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // The view is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description follow one rule: heading, divider
                // line and text are visible with the value when it is non-empty, and all three are
                // GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post so it runs after the new text
                        // is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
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
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Uses the item set by onContextItemSelected or restored in onCreate; with none, the
            // progress dialog is removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null)
            {
                // Live streams look up stream info over the network; a stream whose last lookup
                // came back empty gets an empty result at once.
                if (item.type.isLiveStream())
                {
                    if (isNotLastBadHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo result)
                            {
                                // An empty result marks this URI, so reopening the dialog skips
                                // the lookup.
                                if (result == StreamInfo.empty())
                                    lastBadHtml = item.uri;
                                onTrackInfoLoaded(item, result);
                            }

                            // A failed lookup delivers an empty result next, which marks the
                            // stream above.
                            @Override
                            public void onError(String html, int code)
                            {
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        // Returns right after starting, so the progress dialog stays up until
                        // onTrackInfoLoaded removes it.
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, StreamInfo.empty());
                    return;
                }

                // Files and assets read their tags instead; both use the same callback.
                this.trackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        // The file's tags fill artist, album and year, blank when it has none.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = result != null ? result.artist : "";
                        trackInfoAlbum = result != null ? result.album : "";
                        trackInfoYear = result != null ? result.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };
                // An asset is opened as a file descriptor; if openFd fails, the fetch is cleared
                // and the progress dialog is removed on the next loop pass.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = currentPlaylist.folder;
                        // Prefixes the playlist folder when it is set. Example: folder music and
                        // file a.mp3 give music/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read from item.uri by FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] {item.uri});
                return;
            }

            // With no item the progress dialog is removed through the handler, so the removal runs
            // after this preparation has returned.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Visibility the next blink tick applies; starting at false, the first tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists it
     * only records startProgressPending, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation()
    {
        boolean pending = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        startProgressPending = pending;
    }

    /**
     * Collapses the action view if the item exists and clears the pending flag in every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Wires the controls, restores dialog and menu state, and then either asks the manager to load
     * an expandable playlist or builds a fixed one from resources at once. When the manager is
     * already loading or expanding, nothing new is started and its broadcast delivers the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467056_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) makes the inflated root
        // keep the id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1)
            appInfoId = AppInfo.getAppNameId(this);

        boolean restoringTrackInfo;
        // After recreation the dialog contents, the last failed stream, the title and the menu
        // flags come back from the bundle. A saved trackInfoItem means a fetch was running, which
        // also counts as restoring the dialog.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is busy no new load starts; its broadcast will deliver the playlist.
        if (!Audio467056_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467056_track_types, R.array.Audio467056_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes a day in milliseconds (86400000) normally and 0 while the info dialog is
                // showing or being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays with the saved modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467056/playlist_55";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio467056_track_files, R.array.Audio467056_track_titles, R.array.Audio467056_track_descriptions, R.array.Audio467056_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // Only on a fresh start are the flags computed here; after recreation they came from
            // the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467056_track_types, R.array.Audio467056_track_files);
            // Resumes the spinner for an expansion started earlier.
            if (Audio467056_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 makes applyColors take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need a bound service, while
     * prev and next also work on the local list alone.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Hands this playlist to the service and starts its play action at the current index,
            // or 0 without a playlist; nothing happens while unbound.
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Prev and next go through the service only when it holds this playlist; otherwise
            // they move the local current index without playing and redraw the list.
            if (serviceHasThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
                if (tempAdapter != null)
                    tempAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (serviceHasThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
                if (tempAdapter != null)
                    tempAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles: any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode())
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

    /**
     * Negative indexes are ignored, which includes RecyclerView.NO_POSITION (-1).
     */
    @Override
    public void onItemClick(int itemIndex)
    {
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the options menu and decides which optional items stay.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is removed unless shareActionEnabled is set.
        if (shareActionEnabled)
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

        // Keeps the refresh item only for expandable playlists and replays a spinner requested
        // before the menu existed.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; the repeat
     * submenu defaults to its off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; unhandled items fall through to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, then re-expands the playlist; the list reloads when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries act only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text prefers what the service is playing, plus the URI of a remote item;
            // otherwise the playlist's current item; with neither, it says listening to the app
            // name. Example: the service plays Song from a remote URI u, giving the listening_to
            // text for Song, a space, then u.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    shareText = getTrackDescription(currentPlaylist.getCurrentItem());
                }

                String trackDescription = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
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

            // Sends the service's stop action when bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here go to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Loads the content ad into the same layout again once the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return to a stopped activity with an expandable playlist: an EXPANDED status expands
     * again, a SAVED status reloads the file with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio467056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000); // a day, converted to milliseconds
            }
        }
    }

    /**
     * Binds both services and registers the receivers, then refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Read on every start, so a changed player type preference takes effect on return.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, so the service is created if needed; the START action and
        // player type travel on the bind intent.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound)
        {
            // bindService's return value is stored, so a bind that failed is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent within this app's
        // process arrive; each filter also adds CATEGORY_DEFAULT.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state when no service is known yet; onServiceConnected refreshes again
        // once it connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the sync, unbinds both services and unregisters the
     * receivers, mirroring onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is saving or expanding.
        if (playlistExpandable && !Audio467056_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancelled with interruption, before the cache service is unbound and its field cleared
        // below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, the context menu's cache actions send intents to
            // AudioCacheService until the next connection.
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

        // Dropping the cached views makes the next start look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, fetch item, scroll offset and menu flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is stored only while the dialog shows; otherwise none is saved
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A background of -1 leaves the controls bar as it is; the text color always goes to
     * applyColors, where -1 means use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Resyncs seek bar, times, title and buttons with the service. Without a service, or with
     * another playlist in it, it shows the idle state: disabled bar, 0:00 times and no_track.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !serviceHasThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();

                if (tempAdapter != null)
                {
                    tempAdapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // A track's duration becomes the seek bar's maximum, so progress and seek positions
            // share its units.
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack)
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                {
                    // The service's title replaces the current one only when no title view is
                    // cached or the title is missing or the placeholder, so a title set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String cPos = TimeFormatter.format(position);
                        setCurrentTime(cPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    if (duration != -1)
                    {
                        String tPos = TimeFormatter.format(duration);
                        setTotalTime(tPos);
                    }
                    else
                        setTotalTime("0:00");

                    // Starts the one-second poll only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Each refresh installs a new listener in place of the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on this playlist; programmatic progress
                    // updates are ignored.
                    if (fromUser && audioService != null)
                    {
                        if (serviceHasThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        String cPos = TimeFormatter.format(progress);
                        setCurrentTime(cPos);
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the label up on first use and caches it; blinkTimer and stopBlinking work on the same
     * view.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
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

    /**
     * Records the text in statusText even when no title view exists, so it is saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE request starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.SAVE", null, this, Audio467056_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467056_playlist.json");
        Audio467056_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stops the blink timer and leaves the time label visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names its action and its item
     * id is the row index, which onContextItemSelected reads back; an invalid row gets no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        if (currentPlaylist == null)
            return;

        if (!currentPlaylist.isValidIndex(itemIndex))
            return;

        AudioItem currentItem = currentPlaylist.getItem(itemIndex);
        if (currentItem != null)
        {
            contextMenu.setHeaderTitle(currentItem.title);
            contextMenu.add(MENU_TRACK_INFO_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service; the notification and alarm entries do not.
        if (ringtoneEnabled && hasPhoneService())
        {
            contextMenu.add(MENU_RINGTONE_ID, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            contextMenu.add(MENU_NOTIFICATION_SOUND_ID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            contextMenu.add(MENU_ALARM_SOUND_ID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            contextMenu.add(MENU_SHARE_ID, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids of the context menu entries; 1 to 3 double as the sound types passed to
     * setRingtoneWithPermission.
     */
    public static final int MENU_TRACK_INFO_ID = 6;
    public static final int MENU_RINGTONE_ID = 1;
    public static final int MENU_NOTIFICATION_SOUND_ID = 2;
    public static final int MENU_ALARM_SOUND_ID = 3;
    public static final int MENU_SHARE_ID = 4;

    /**
     * Cancels any info fetch and stops the blink timer; audioService is dropped here rather than
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param item the menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index set in onCreateContextMenu; -1 goes to super.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        // Shows the progress dialog, whose onPrepareDialog starts the fetch for trackInfoItem.
        if (menuGroup == MENU_TRACK_INFO_ID)
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (menuGroup)
        {
            // Sound entries first need WRITE_SETTINGS through the settings screen and then storage
            // permission through setRingtoneWithPermission; the number 1, 2 or 3 identifies
            // ringtone, notification or alarm throughout.
            case MENU_RINGTONE_ID:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }

                return true;

            case MENU_NOTIFICATION_SOUND_ID:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }

                return true;

            case MENU_ALARM_SOUND_ID:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }

                return true;

            // Shares the row's description, or the app name text when the description is empty,
            // and toasts when the playlist or item is missing.
            case MENU_SHARE_ID:
                if (shareEnabled)
                {
                    int errorStrResId = 0;
                    android.content.Intent shareIntent = null;
                    String trackDescription;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            trackDescription = getTrackDescription(audioItem);
                            if (trackDescription.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, appInfoId);
                                trackDescription = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            errorStrResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorStrResId = R.string.error_no_playlist;
                    }

                    if (errorStrResId != 0)
                        Toast.makeText(Audio467056.this, errorStrResId, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                return true;

            // Group 11 downloads a track and then plays it: the play intent names the row index,
            // playlist id and manager prefix, and carries a pending load intent for the playlist
            // file. Each PendingIntent gets its own code from RequestCodes.next, so it is not
            // matched with an earlier one.
            case 11:
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(itemIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467056_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio467056_PlaylistManager.createLoadIntent(this, "Audio467056_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Uses the bound cache service when present, otherwise sends a
                            // DOWNLOAD intent with AUTOPLAY and the pending play intent.
                            if (cacheService != null)
                            {
                                cacheService.download(currentItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent,
            // and only for downloadable, non-live items.
            case 12:
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(itemIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(currentItem.uri);
                        }
                    }
                }

                return true;

            // Group 13 cancels a download and needs the cache service to be bound.
            case 13:
                if (currentPlaylist != null && cacheService != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(itemIndex);
                    if (currentItem != null)
                    {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }

                return true;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Group 16 pauses only when the row is the current track of this playlist in the
            // service.
            case 16:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;

            // Group 17 stops under the same condition as group 16.
            case 17:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;

            // Group 18 rewinds. For the row now playing it seeks to 0 and clears saved progress;
            // for any other row it only clears saved progress, which needs the cache service.
            case 18:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(currentPlaylist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(currentPlaylist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
                        if (tempAdapter != null)
                        {
                            tempAdapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(itemIndex);
                    if (currentItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCached(currentItem.uri);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending request, then after confirmation opens the system write settings page
     * for this app's package; the outcome returns to onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int ringtoneTypeInt, int itemIndex)
    {
        this.pendingRingtoneType = ringtoneTypeInt;
        this.pendingTrackPosition = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Moves the current index and then starts the service's play action for that index. It needs
     * an adapter row and a bound service; without them only the index moves.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's row lookup must yield an item; a null item ends the call.
        AudioItem tempItem = tempAdapter != null ? (AudioItem) tempAdapter.getItem(index) : null;

        if (tempItem == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(currentPlaylist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so the next title update finds the view again.
        titleView = null;
        // Binds with the play intent when no connection exists yet; onServiceConnected then
        // refreshes the controls.
        if (serviceBound == false)
        {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid, non-live item. A TYPE_RINGTONE sound
     * also needs phone service. Every failure shows a toast and nothing is started.
     */
    private void setRingtone(int itemIndex, int ringtoneTypeInt)
    {
        if (isExternalStorageMounted())
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex))
                {
                    item = currentPlaylist.getItem(itemIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        CharSequence error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneTypeInt));
                        Toast.makeText(Audio467056.this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneTypeInt == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio467056.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    Intent intent = new Intent(Audio467056.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeInt);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Audio467056.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Audio467056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            CharSequence error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneTypeInt));
            Toast.makeText(Audio467056.this, error, Toast.LENGTH_LONG).show();
            return;
        }

    }

    /**
     * Names the sound type inside the error toasts of setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneTypeInt)
    {
        String typeName;
        switch (ringtoneTypeInt)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types are valid. The menu's type 3 must be mapped to
            // TYPE_ALARM before it reaches here.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeInt);
        }

        return typeName;
    }

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looks the label up on first use and caches it.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * One Toast is reused by showToast, so rapid taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        if (toast == null)
            toast = Toast.makeText(Audio467056.this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Tints for the controls and indicators; applyColors replaces both, deriving secondaryColor
     * from primaryColor through the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * A color of -1 takes the primary color from the toolbar theme and keeps primaryColor
     * unchanged if no theme is set; any other value is used as given. secondaryColor starts equal
     * to primaryColor and is refined by the theme. Buttons and time labels get the primary tint,
     * the shuffle and repeat indicators the secondary one.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }
}
