/*
 * Shows a playlist of audio tracks, drives a bound AudioService for playback and keeps a bound
 * AudioCacheService's entries in step with the playlist. onStart binds both services and registers
 * three local broadcast receivers, and onStop releases them. Broadcasts from the audio service
 * carry state, position and now-playing text, and these drive the seek bar, time texts, play and
 * pause buttons and title line; broadcasts from the playlist manager swap in a playlist that has
 * been loaded or expanded. Shuffle and repeat modes are stored in shared preferences and applied
 * both to this screen's playlist and to the service's playlist. Row context menu groups lead to
 * ringtone setting (through a write-settings step and then a storage permission step), sharing, a
 * track info dialog and cache downloads.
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
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps, row menus and the control bar all come back into this
 * activity's own methods.
 */
public class Audio465980 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" case.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last title passed to setTrackTitle, kept even when the title view is not found. Comparisons
     * with the no_track string decide whether a broadcast or a refresh may overwrite it, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused, so a new mode message replaces the text
     * of the toast on screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colour until applyThemeColors assigns the toolbar theme's primary colour or a
     * swatch colour; it tints play, pause, previous, next, the time and title texts and the active
     * shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators; applyThemeColors first copies
     * primaryColor into it and then derives it through the toolbar theme when that theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Becomes true in onServiceConnected. onStop unbinds only when it is true and then clears it,
     * and onServiceDisconnected clears it while leaving the audioService reference in place.
     */
    private boolean audioServiceBound = false;
    /**
     * Set just before bindService in onStart and playTrack, so a second onStart does not bind
     * again while the first connection is still pending; onStop resets it together with
     * audioServiceBound.
     */
    private boolean audioServiceBinding = false;
    /**
     * Holds what bindService returned in onStart, so onStop unbinds only a binding that was
     * actually started; the connection callback sets it again on connect and clears it on
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the row context
     * menu and in their handlers; all start true and nothing in this class changes them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The three receivers below are created and registered with the local broadcast manager in
     * onStart, then unregistered and nulled in onStop, so the null checks there keep each one
     * registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility toggle used by the blinker runnable: each tick shows or hides the current-time
     * text and flips this value, so the time flashes while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it, such as
     * the dialog swaps after background info lookups, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * of onServiceConnected or refreshPlaylistView consumes it first resets it to -1, so the
     * requested track is started once.
     */
    private int autoPlayTrack = -1;
    /**
     * Application name resource id, looked up in onCreate while it is still -1 and used for the
     * fallback share text.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, carries the chosen menu group (1 ringtone, 2 notification
     * sound, 3 alarm) and the row across the write-settings screen, the rationale dialog and the
     * permission callback; -1 in either means nothing is pending. The group number also serves as
     * the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection for AudioService. On connect it adopts or seeds the service's playlist, runs any
     * pending auto-play and redraws the controls; each of these steps relies on the service and
     * this screen agreeing on one playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference yields the service
            // instance, and later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Redraws the seek bar, times, title and buttons first, so the controls match the
            // service even before any playlist is reconciled.
            updatePlayerUi();

            // A service that is paused on this screen's playlist restarts the flashing time
            // display.
            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, is given this screen's
                // playlist; the resume position is zeroed and auto-resume is turned off so nothing
                // continues from an earlier position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already plays the same playlist, its instance replaces this
                    // screen's copy and is pushed into the adapter, so current index, order and
                    // player state are shared through one object.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the launching intent takes precedence over pendingAutoPlay,
                // and both are reset so the start happens once. Example: AutoPlayTrack 3 calls
                // playTrack(3) and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow resolveShuffleMode and resolveRepeatMode, which read the
            // stored preference before they consult the playlist or service values.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference itself is dropped in
            // onDestroy.
            audioServiceBound = false;
        }

    };
    /**
     * Connection for AudioCacheService: on connect it sets up the cache files and starts a
     * SyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its working file and this screen's own cache file is
            // merged in before the sync task reads any cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio465980_cache.dat");
            // A fresh task is started on each connect. Its activity field must be set before
            // execute because doInBackground reads the playlist and both services through it;
            // onStop cancels the task and drops it.
            syncTask = new SyncTask();
            syncTask.activity = Audio465980.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops pendingTask.
            pendingTask = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored; any other
        // position plays the tapped row.
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * A BroadcastReceiver that handles track changes and player state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to audio service broadcasts. Every action is dropped unless the service holds
         * this screen's playlist, so playback started from another screen does not move these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!serviceHasThisPlaylist())
                return;

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateDescription = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant; a missing
                // or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);
                switch (state) {
                    // Paused keeps the play button and starts the flashing time. Playing redraws
                    // everything through updatePlayerUi, which also restarts the one-second
                    // progress updates.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to zero before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and buttons and blanks the title unless the title
                    // already reads no_track.
                    case Stopped:
                        resetPlayback();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each STATE_CHANGED broadcast, when an adapter exists, so
                // the list can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text; the value is in the same
                // units as the duration used for the seek bar maximum and is formatted by
                // TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posString = TimeFormatter.format(position);
                    setCurrentTimeText(posString);
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. A non-empty text is blanked
                // while the service is stopped and the title is not already no_track, so a stopped
                // player shows an empty title rather than the last track.
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line; a missing message leaves
                // the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; its
     * onReceive takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * A BroadcastReceiver that handles playlist manager results
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists arrive through the manager's shared playlist slot, not
            // in the intent; when a load finds no usable saved playlist, this screen falls back to
            // expansion.
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist when
                // it has none, or when it holds the same playlist as the one being replaced.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are resolved before the swap, so the loaded playlist carries the user's
                // current shuffle and repeat choice and not whatever was stored with it.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio465980_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and player state onto the new playlist
                    // and hands the playlist to the service, which keeps the highlight on the row
                    // that is playing.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The loaded playlist is written back through the manager after each
                    // successful load.
                    savePlaylist();

                    // audioService is non-null here because autoPlay requires it.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // The flashing time resumes in the same way as on service connect.
                    if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }

                }
            } else if ("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist the playlist is rebuilt by expansion, which later
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except for the save, since expandPlaylist already
                // asks the manager to save after expanding; the refresh spinner stops even when no
                // playlist came back.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio465980_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh spinner; other statuses change nothing.
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Starts the playlist manager service with a LOAD request for the JSON playlist file; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onRestart passes 86400000 ms
     * (24 hours), while onCreate passes 0 when a track info dialog was showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.LOAD", null, this, Audio465980_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465980_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id selects the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share),
     * which onContextItemSelected switches on. A missing playlist or an invalid position leaves
     * the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        // Track info is offered only for rows that have an item; otherwise the menu gets the
        // generic header title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs telephony; devices whose phone type is none see only the notification,
        // alarm and share entries.
        if (canSetRingtone && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (canSetNotificationSound)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Ids for the managed dialogs: the track info dialog and the indeterminate progress dialog
     * shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * Vertical scroll offset of the info dialog; it is read from the dialog's scroll view in
     * onSaveInstanceState and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog's sections, filled by populateTrackInfo or by the file tag callback
     * and saved in the instance state, so a recreated dialog shows the same text; an empty or null
     * section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before the progress dialog shows and cleared
     * once the info dialog is shown or the fetch is cancelled, and it is saved as a parcelable so
     * a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, whether a stream, asset or file task; cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    MetadataTask infoTask;
    /**
     * Written by the stream lookup's onError and compared against stream addresses by isNewHtml.
     * It is volatile, so a write on one thread is seen by others, and it is kept in the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always cleared here,
     * so stream metadata only reaches the title and status sections.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo result) {
        String info;
        // StreamInfo.empty() is compared by reference, so only null or that exact object selects
        // the branch without stream data.
        if (result != null && result != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators: for example, item
            // title "Track A" and song "Song B" give "Track A", a blank line, then "Song B". With
            // an empty song title the item title is used alone.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Builds the stream-status section as five lines: online or offline (any non-zero
            // status counts as online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            info = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a stream lookup ends or an asset cannot be opened. Clearing infoTask and
     * pendingItem first marks the fetch as finished, and the dialog swap is posted to the handler
     * so it runs on the UI thread whichever thread made the call.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and not just dismissed, so the next request
                    // builds a fresh one whose onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_INFO_PROGRESS);
                    populateTrackInfo(item, result);
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets up views and restores saved state, then obtains the playlist: an expandable playlist is
     * loaded through the manager service, and any other playlist is built at once from resource
     * arrays. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // custom toolbar setup
        setToolbarTitle(R.string.Audio465980_activity_title);

        // The control bar is inflated into its stub; View.NO_ID keeps whatever id the layout's
        // root already has instead of giving it the stub's inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause may already have been found; the other buttons are wired directly, and
        // any that are missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // The layout must contain the recycler view, which is used without a null check here and
        // in several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // True when the info dialog was showing or a lookup was in progress at recreation; either
        // case makes the initial load pass a maximum age of 0.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, so the control bar is not blank until the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner state and the playlist kind are restored so that
            // onCreateOptionsMenu builds the same menu as before.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track starts disabled; on this path only an AutoPlayTrack extra
        // triggers playback.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast, while a fixed playlist is built now from the track files,
        // titles, descriptions and types arrays.
        if (!Audio465980_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio465980_track_types, R.array.Audio465980_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 24 hours old; returning to a showing or
                // pending info dialog passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L); // 24 hours
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Key, source and owner match those used in expandPlaylist.
                expander.key = "Audio465980/playlist_10";
                expander = expander.fromResources(this, R.array.Audio465980_track_files, R.array.Audio465980_track_titles, R.array.Audio465980_track_descriptions, R.array.Audio465980_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading or expanding, only a fresh start recomputes the
            // playlist kind; on recreation the restored flags stand and the pending broadcast
            // delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio465980_track_types, R.array.Audio465980_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running resumes the refresh spinner.
            if (Audio465980_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Read once; displayRotation stays -1 when the window manager returns no display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors for the toolbar theme's primary colour.
        applyThemeColors(-1);
    }

    /**
     * Cached track title view; onStop and playTrack null it, so setTrackTitle looks it up again on
     * its next call.
     */
    private TextView trackTitleView;

    /**
     * Finishes the storage permission step started by handleStoragePermission. The request code is
     * the pending permission type, so 1, 2 and 3 map to ringtone, notification and alarm, and the
     * row comes from pendingTrackIndex. Both pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each pause stores the list scroll position and, when a playlist exists, its player state and
     * current index.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning to an expandable playlist refreshes the ad and rereads the manager's saved status:
     * EXPANDED expands again, SAVED reloads the file with a 24-hour age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio465980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Releases what onStart acquired: it saves an expandable playlist, cancels the sync task,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two writes to the
            // playlist file are not started together.
            boolean saving = Audio465980_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
                savePlaylist();
        }

        // Cancelling makes doInBackground stop at its next per-item check and stops onPostExecute
        // from redrawing.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Nulling seekBar also ends the progressUpdater loop, which reschedules itself only while
        // seekBar is non-null.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the same keys that onCreate reads back; pendingItem is written only when a lookup is
     * in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise
        // nothing is written under TrackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services and registers the receivers for playback, ringtone and
     * playlist manager broadcasts; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // BIND_AUTO_CREATE creates the audio service if it is not running; onServiceConnected
            // then reconciles the playlists.
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // bindService returns false when the binding could not be started, which leaves
            // cacheBound false so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback receiver for the state, now-playing text, position, track change and error
        // actions.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls with whatever service reference is held; onServiceConnected redraws
        // them again once connected.
        updatePlayerUi();
    }

    /**
     * Returns "audio_event": the lower-cased prefix followed by "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465980_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared parent checker about the "material" parent case.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Pins or removes the share action and keeps the refresh action only when needRefreshAction is
     * set. A spinner requested before the menu existed (progressWhenReady) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: any shuffle mode other than
     * SEQUENTIAL checks the shuffle-on entry, and repeat falls back to the off entry for modes
     * other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItemChild = modeMenu.findItem(itemId);
                if (modeItemChild != null)
                    modeItemChild.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItemChild = modeMenu.findItem(itemId);
                if (modeItemChild != null)
                    modeItemChild.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order of sources: the stored preference (OFF when never written), then this screen's
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as for repeat: the stored preference (SEQUENTIAL when never written), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A stored string that is not a RepeatMode name makes valueOf throw; an absent key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The shuffle mode is stored under PLAYLIST_MODE; a missing key gives SEQUENTIAL and an
     * unknown name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index. commit writes synchronously, so the values are
     * stored before the call returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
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
     * Handles toolbar items. The shuffle items leave handled false, so those selections also reach
     * super.onOptionsItemSelected; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent carrying the service's own stop action rather than
                    // as a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text wrapped in
                // listening_to, followed by the address for a remote item; otherwise the current
                // playlist item through buildNowPlayingText; otherwise the app name. Example:
                // "Song B" playing from a remote item gives the listening_to text for "Song B", a
                // space and the item's uri.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylistView can restore it once
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, adds the uri for remote
     * items, and uses the uri alone when the title is empty. Example: title "Song", artist "A",
     * year "1999" give "Song (A, 1999)". The result is then wrapped in the listening_to string,
     * also when item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    name = name + " (";
                    if (haveArtist) {
                        name = name + artist;
                        if (haveAlbum)
                            name = name + ", " + album;
                        if (haveYear)
                            name = name + ", " + year;
                    } else if (haveAlbum) {
                        name = name + album;
                        if (haveYear)
                            name = name + ", " + year;
                    } else if (haveYear)
                        name += year;
                    name = name + ")";
                }
                text = name;
                if (item.isRemote())
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Dispatches row menu selections: the item id is the row position and the group id is the
     * action. An item id of -1 goes straight to the base class, as does any group without a case
     * here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            boolean success = true;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Ringtone, notification and alarm share one flow: without WRITE_SETTINGS the
                    // user is sent to the system settings first, and onActivityResult then
                    // continues with the storage permission step and setRingtone.
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            handleStoragePermission(1, menuItem.getItemId());
                        else
                            requestWriteSettingsPermission(1, menuItem.getItemId());
                    }
                    break;
                }

                case 2: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings())
                            handleStoragePermission(2, menuItem.getItemId());
                        else
                            requestWriteSettingsPermission(2, menuItem.getItemId());
                    }
                    break;
                }

                case 3: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings())
                            handleStoragePermission(3, menuItem.getItemId());
                        else
                            requestWriteSettingsPermission(3, menuItem.getItemId());
                    }
                    break;
                }

                case 4: {
                    if (canShare) {
                        int messageId = -1;
                        Intent intent = null;
                        // Shares text for the chosen row; a missing playlist or item shows an
                        // error toast instead of starting the share.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                messageId = R.string.error_could_not_get_selected_item;
                        } else
                            messageId = R.string.error_no_playlist;

                        if (messageId != -1) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Showing the progress dialog triggers onPrepareDialog, which starts the lookup
                // for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                // Downloads a non-live, downloadable track to the cache and then plays it: the
                // cache fires pendingIntent when done, and that delivers a PLAY intent for this
                // row to the audio service.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // PendingIntents with the same code and an equal intent resolve to the
                            // same token, and extras such as the track index are not part of that
                            // comparison.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            int trackIndex = menuItem.getItemId();
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio465980_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            // pending intent that loads the saved playlist
                            Intent loadIntent = Audio465980_PlaylistManager.createLoadIntent(this, "Audio465980_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // pending intent for when cache has downloaded - will send playIntent to the service
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; without one, the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                    break;
                }

                case 12: {
                    // Queues a download of a non-live, downloadable track without playing it
                    // afterwards.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.downloadFile(item.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling requires a bound cache service; otherwise nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;
                }

                case 19: {
                    // Deletes the cached copy, directly when the cache service is bound or through
                    // a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            if (cacheService != null)
                                cacheService.deleteCached(item.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Both groups play the row.
                    int trackIndex = menuItem.getItemId();
                    playTrack(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause, and stop in group 17, act only when the row is the service's current
                    // track on this playlist; the resume position is zeroed and auto-resume turned
                    // off before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    // Restarts a track from zero. For the service's current row it seeks to 0 and
                    // clears the cached progress; for any other row only the cached progress is
                    // cleared, which needs a bound cache service. Rows are redrawn when either
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = false;
                        if (samePlaylist && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(menuItem.getItemId()), 0);
                            playable = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(menuItem.getItemId()), 0);
                            playable = true;
                        }
                        if (playable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                default:
                    success = super.onContextItemSelected(menuItem);
            }
            return success;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the control bar background stays as it is.
     * The text colour is passed on, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ctrl = (LinearLayout) findViewById(R.id.music_controls);
            if (ctrl != null)
                ctrl.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && serviceHasThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the row as current, hands the playlist to the service and sends PLAY with the index.
     * Nothing is sent when there is no adapter, no item at that index or no service. Example:
     * index 2 sets current index 2 and puts 2 in the PLAY intent's TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // Without a binding, the same PLAY intent is used to bind, so onServiceConnected
            // reconciles the playlist; otherwise the controls are redrawn right away.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The time text views are looked up lazily and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves through the manager service: the playlist goes into the manager's shared slot before
     * the SAVE intent starts the service, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.SAVE", null, this, Audio465980_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465980_playlist.json");
        Audio465980_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that telephony is present for the ringtone
     * type. The first failed check shows its toast; when all pass, SetRingtoneService is started
     * with the item, the playlist folder and the type. Notification and alarm sounds skip the
     * telephony check.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();

                    if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Second permission step. The type and row are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. If permission is already granted, setRingtone
     * runs now and the pending values are cleared. Otherwise the request goes out with the type as
     * request code, after a confirm dialog when a rationale is due; declining or cancelling that
     * dialog clears the pending values.
     */
    private void handleStoragePermission(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            granted = true;

        if (!granted) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio465980.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }

        } else {
            switch (permissionType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: after confirmation, the system write-settings screen for this package
     * opens with request code 50, which onActivityResult handles; declining or cancelling clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request 50 returns from the write-settings screen. If permission is now granted, the storage
     * step continues for the pending row; otherwise the pending values are cleared. The result
     * code is not used; canWriteSettings is checked again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private SyncTask syncTask;

    /**
     * Background reconciliation of cache entries with the playlist and with the service's playback
     * state. It returns true when any entry's pin or state changed, which makes onPostExecute
     * redraw the list.
     */
    final class SyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it from
         * the background thread.
         */
        Audio465980 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;
            AudioCacheService cache = activity.cacheService;
            if (activity.playlist != null && cache != null) {
                // With caching turned off, every fileExists check is false, so pinned entries get
                // unpinned and downloaded ones are reset.
                boolean policyOn = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item that
                    // isSameAs compares against.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so onStop's cancel ends the loop early and
                        // returns the changes made so far.
                        if (isCancelled())
                            return changed;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isSameItem = item.isSameAs(serviceItem);

                            // sync between playlist and cacheService items
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getCacheItem(path);
                                // A pinned entry whose file is not on disk loses its pin.
                                if (cacheItem.pinned) {
                                    boolean fileExists = policyOn && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        cache.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and reset to NONE when it does not; both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = policyOn && activity.isFileCached(cacheItem.fileName);
                                        if (fileExists) {
                                            cache.setItemFlag(path, true);
                                        } else {
                                            cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // state comes from the CacheItem fetched at the start of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live track starts downloading.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this playlist becomes STOPPED.
                                    if (!samePlaylist || !isSameItem) {
                                        cache.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused; other service states leave it
                            // unchanged.
                            if (samePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cache.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        cache.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; continue skips entries
                    // that need no change, so those leave changed as it was.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            return changed;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            // sync between playlist and cacheService items
                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    boolean fileExists = policyOn && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists)
                                        cache.setItemFlag(path, false);
                                    else
                                        continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = policyOn && activity.isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                } else
                                    continue;
                                changed = true;
                            }

                        }
                    }
                }
            }

            return changed;
        }

        /**
         * changed is the boxed Boolean from doInBackground; a cancelled task redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean changed = (Boolean) resultObj;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, so a read-only mount does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the cache service for the file path of a cache key and tests whether that file exists;
     * no bound service, or a null or empty key, gives false.
     */
    private boolean isFileCached(String cacheKey) {
        AudioCacheService service = cacheService;
        if (service != null && cacheKey != null && cacheKey.length() > 0) {
            String cachePath = service.getItemPath(cacheKey);
            File file = new File(cachePath);
            return file.exists();
        }

        return false;
    }

    /**
     * True for any non-null address other than lastBadHtml. Example: after a failed lookup of
     * address X, X gives false and any other address gives true; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is treated as having telephony; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the managed dialogs. The info dialog's OK button and its cancel both clear
     * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog so it is rebuilt the next time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Stored so onPrepareDialog and onSaveInstanceState can reach its child views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        } else if (id == DIALOG_INFO_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_INFO_PROGRESS);
                    }
                }
            });

            return progressDialog;
        } else
            return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and sections from the
     * trackInfo fields; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist, album, year, stream status and description each hide their heading,
                // divider and text when empty, and show them with the text otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text; only the description branch does this.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_INFO_PROGRESS) {
            // Live streams fetch stream status, while other items read tags from an asset or a
            // file. Each path ends in showTrackInfo or onTrackInfo, which replace this dialog with
            // the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // stream metadata is only requested again when the last failure came from another address
                    if (isNewHtml(item.uri)) {
                        // Reassigned so pendingItem stays set while the stream lookup runs.
                        pendingItem = item;
                        StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            // A status page that could not be read (-1) or understood (-3)
                            // becomes lastBadHtml, so isNewHtml skips that stream next time.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Opens the info dialog at once without stream data, so at most the title
                        // and description sections show.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        // Fills the dialog with the file's tags as artist, album and year; a file
                        // without tags (null) leaves them empty.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Clears the lookup state before swapping dialogs; a null info leaves
                            // the tag sections empty.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is non-empty.
                    // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    boolean fromAssets = item.isAsset();
                    if (fromAssets) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folderName = playlist.folder;
                            String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends and the info dialog
                            // opens with only the title and description, through the posted
                            // showTrackInfo.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri by a file task.
                        FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels a running lookup, drops the pending item and the service reference, and stops the
     * time from flashing.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    private boolean pendingAutoPlay;

    private boolean playlistExpandable;

    /**
     * Transport buttons. Play hands the playlist to the service and sends its current index, or 0
     * without a playlist. Previous and next go to the service when it holds this playlist;
     * otherwise they only move this playlist's current row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();

        Intent intent;

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (serviceHasThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (serviceHasThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button below
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = resolveRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Asks the manager service to rebuild the playlist from resource arrays. A playlist built with
     * the same key, source, modes and owner goes into the shared slot, and the intent carries the
     * resource ids, the file name and save-after-expanding. The answer comes as PLAYLIST_EXPANDED
     * or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio465980_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio465980/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local playlist is separate from the field; the field changes only when
        // PLAYLIST_EXPANDED arrives.
        Playlist playlist = expander.build();
        Audio465980_PlaylistManager.setSharedPlaylist(playlist);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465980_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465980_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465980_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465980_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465980_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh action to show progress. While the menu item does not exist yet,
     * progressWhenReady is set so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action when present and clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Saved in the instance state, so a spinner running at recreation is restarted by
     * onCreateOptionsMenu.
     */
    private boolean progressWhenReady;

    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be on screen; saved across recreation and used to
     * pick the age limit for the initial load.
     */
    boolean showingTrackInfo;

    /**
     * A colour of -1 takes the toolbar theme's primary colour and leaves primaryColor unchanged if
     * the theme attribute does not resolve; any other value becomes primaryColor. The secondary
     * colour is derived from it through the theme. Play, pause, previous, next and the time and
     * title texts use the primary colour; the shuffle and repeat indicators use the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
                primaryColor = color;
            }
        } else
            primaryColor = color;

        secondaryColor = primaryColor;
        int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyle), primaryColor);
        }

        int uiControlsColor = primaryColor;

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(uiControlsColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(uiControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(uiControlsColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(uiControlsColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(uiControlsColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(uiControlsColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(uiControlsColor);

    }

    /**
     * Preference file shared by name across instances. It holds the REPEAT_MODE and PLAYLIST_MODE
     * keys, apart from the activity preferences that hold list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    private Playlist playlist;

    private TrackInfoLoader pendingTask;

    /**
     * Applies a shuffle mode to this playlist and to the service's, redraws the indicator, stores
     * the mode and shows the optional message. The service's list is shuffled only when its order
     * differs from this playlist's, so a shared or identically ordered list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String indicatorMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistMode = mode.name();
                editor.putString("PLAYLIST_MODE", playlistMode);
                editor.commit();
            }
        }

        if (indicatorMessage != null && indicatorMessage.length() > 0)
            showToast(indicatorMessage);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current icon
     * and uses the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator, stores the mode
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String indicatorMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatMode = mode.name();
                editor.putString("REPEAT_MODE", repeatMode);
                editor.commit();
            }
        }

        if (indicatorMessage != null && indicatorMessage.length() > 0)
            showToast(indicatorMessage);
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted with
     * the secondary colour and the other two with the primary colour by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws the control bar from the service. Without a seek bar in the layout nothing happens;
     * without a service, or with a service on another playlist, everything resets to zero and
     * no_track. Otherwise it sets the maximum, position, times and title, schedules progress
     * updates while playing and installs the seek listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !serviceHasThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar maximum is the service duration, so positions from broadcasts and
                // from getPosition share its units.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached yet, no
                // title was set or the title reads no_track, so a message such as an error stays
                // visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String posString;
                // -1 from getPosition shows 0:00, as does -1 from getDuration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    posString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    posString = "0:00";
                }
                setCurrentTimeText(posString);

                int duration = audioService.getDuration();
                posString = "0:00";
                if (duration != -1) {
                    posString = TimeFormatter.format(duration);
                }
                setTotalTimeText(posString);

                // Starts the one-second updater, which keeps rescheduling itself while the service
                // plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist; the
                    // time text follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = serviceHasThisPlaylist();

                        if (samePlaylist) {
                            audioService.seekTo(progress);
                        }

                        String posString = TimeFormatter.format(progress);
                        setCurrentTimeText(posString);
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
        }
    }

    /**
     * Puts the seek bar and the current time back to zero, finding the seek bar again if onStop
     * dropped it.
     */
    private void resetPlayback() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private int toolbarColor;

    /**
     * Stores the title even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One listener receives both buttons, and its which argument tells positive from negative; a
     * cancel by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private AudioService audioService;

    /**
     * True only when a service and a playlist exist and isSamePlaylist agrees; most UI updates
     * depend on it.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Aligns a newly arrived playlist with the service before handing it over; the parameter
     * shadows the field. A service list equal to the field skips the index work, and one that is
     * not the same playlist ends the method without a handover. Otherwise the current index
     * follows the service's current item: the service list's own index when that row still
     * matches, else a search by item and then by uri. Example: service index 4 whose item now sits
     * at row 2 of the new list gives index 2.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist))
                        return;

                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The service's playback state is copied so that the saved player state matches
                // it.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist: the new playlist is handed over with
            // resume position 0.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private AudioCacheService cacheService;

    /**
     * Null or empty messages show nothing; any other message replaces the text of the single
     * reused toast.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Timer whose runnable flashes the current-time text while paused; it does nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }

        }
    });

    /**
     * Stops the flashing and leaves the time visible; while no time view has been looked up, the
     * timer is left as it is.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once a second while the service plays, copying the position into the seek bar and the
     * time text, with 0:00 for -1. It stops rescheduling when the service is not playing, when the
     * service reference is null or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Creates the adapter on first use with this activity as its listeners, or swaps the playlist
     * into the existing adapter, then restores the scroll. With a playlist and a service, a
     * requested track starts only when the service is stopped, or paused on another playlist, so a
     * playing service is not interrupted. Example: AutoPlayTrack 5 with a stopped service plays
     * row 5.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio465980));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            // The request is used up even when playback was not started.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else
            return;

        // Reached only after one of the auto-play branches ran.
        pendingAutoPlay = false;
    }

    private static boolean initialized = true;

    /**
     * Analytics type name for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
