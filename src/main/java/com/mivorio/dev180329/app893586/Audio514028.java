/*
 * Runs an audio player screen: a RecyclerView lists the playlist, while the transport buttons,
 * seek bar and context menu send start intents to a bound AudioService, and local broadcasts from
 * that service drive the controls back. The playlist is built directly from resource arrays or,
 * when expandable, loaded, expanded and saved through Audio514028_PlaylistManager, whose
 * broadcasts return the result for syncing with the service. onStart binds the audio and cache
 * services and registers the receivers that onStop releases. Ringtone requests keep their state in
 * pendingRingtoneType and pendingTrackPosition across the write-settings and storage-permission
 * steps, and CacheSyncTask reconciles cache entries with the playlist.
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

public class Audio514028 extends MivorioActivity implements View.OnClickListener
    , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Row taps from PlaylistAdapter land here. A negative index is dropped before playTrack, so
     * the playlist's current index is never set below zero by a tap; any other index is passed on
     * unchecked.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back as the playlist index. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. Nothing is added when there is no playlist or
     * the index is out of range, so the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = null;
            item = playlist.getItem(index);

            // The header shows the item's title and the track-info entry is offered only when the
            // item resolves; otherwise a generic header is used and no info entry is added.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title );
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware; hasPhoneHardware counts a device with
            // no TelephonyManager as a phone, so the entry appears there too.
            if (ringtoneAllowed && hasPhoneHardware()) {
                contextMenu.add(1,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514028_activity_title);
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
     * The answer comes from the shared static checker, queried with this activity and the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates audio_main, the layout that holds the recycler, the music_controls stub and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView( ) {
        setContentView( R.layout.audio_main );
    }

    private static boolean firstRun = true;

    /**
     * Static, so one checker instance is shared by every Audio514028 instance in the process.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once from
     * AppInfo, and both share paths use it for the fallback text built with AppInfo.getAppName.
     */
    int appNameId = -1;

    /**
     * pendingRingtoneType holds 1 (ringtone), 2 (notification) or 3 (alarm) and
     * pendingTrackPosition the playlist index while the write-settings screen or a permission
     * dialog is open. -1 in either means no request is pending; every end of that flow resets both
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the shown
     * toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Both colors start at all bits set except bit 29. applyThemeColors overwrites primaryColor
     * from a caller color or the toolbar theme, and accentColor always follows, so the start value
     * survives only when no toolbar theme style resolves and -1 is passed.
     */
    private int primaryColor = -1 & ~(1 << 29);
    private int accentColor = -1 & ~(1 << 29);

    /**
     * serviceConnected turns true in onServiceConnected; bindingInProgress marks a bind request
     * already sent, so onStart does not issue a second bind before the first connection arrives.
     */
    private boolean serviceConnected = false;
    private boolean bindingInProgress = false;

    /**
     * These four flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Toggled by every titleBlinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when
     * onServiceConnected finds the same playlist there, or by the instance the playlist manager
     * broadcasts after a load or expansion.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Audio514028.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio514028.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with no looper argument while the activity is constructed, so it is bound to the
     * main thread and the runnables posted to it touch views there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * When true, the first track is played as soon as both the service and a playlist are present;
     * onServiceConnected and refreshPlaylistView clear it after that one attempt. onCreate resets
     * it to false.
     */
    private boolean pendingFirstTrack;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays; saved across recreation and used by onRestart and onStop to decide on loading,
     * expanding and saving.
     */
    private boolean playlistExpandable;
    private Audio514028.CacheSyncTask cacheTask;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The refresh menu item, or null while the menu is not created or refresh was removed;
     * showRefreshSpinner and hideRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before refreshItem exists; onCreateOptionsMenu replays it
     * once the item is found. Saved across recreation.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * false.
     */
    private boolean refreshNeeded;
    /**
     * The item whose track information is being fetched for the progress dialog. Saved as a
     * parcelable, so after recreation onCreate knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * The uri of the last stream whose status page could not be read or understood; isNewFailedUrl
     * compares against it so that stream is not queried again. Volatile, so a write made from the
     * lookup's error callback is seen by later reads.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog (id 2) is meant to be shown; saved, so the dialog contents
     * are restored after recreation. Either dialog button clears it.
     */
    boolean showingTrackInfo;

    /**
     * Text for each section of the track info dialog; onPrepareDialog hides a section whose value
     * is null or empty. All are saved and restored by the state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the track info dialog, read from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle; saved and restored so the title survives recreation,
     * and compared against the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Receives the AudioService binding. On connect it refreshes the controls, restarts the paused
     * blink, reconciles playlists with the service and then fires any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aClass, IBinder serviceBinder) {
            // The service instance is taken from the binder's serviceReference; every later use
            // below checks audioService for null first.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceConnected = true;

            // Runs before the playlist reconciliation below, so serviceHasThisPlaylist here
            // compares against whatever playlist the service already held.
            updatePlayerUi();

            // onStop stops the blink; if the service is still paused on this playlist the blink is
            // started again.
            if (audioService != null && serviceHasThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // An empty service receives this playlist. A service holding the same playlist keeps
            // its instance and the activity adopts it, so both share one object and the adapter is
            // pointed at it. A service playing a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter still holds the old instance, so it is switched to the
                        // shared one; otherwise row state would come from a playlist the service
                        // no longer updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // An explicit track from the launch intent wins over pendingFirstTrack; both are
                // cleared so each plays at most once. Example: AutoPlayTrack=3 plays index 3 and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else {
                    if (pendingFirstTrack) {
                        playTrack(0);
                        pendingFirstTrack = false;
                    }
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored modes even before the playlists agree.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceConnected = false;
        }
    };

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. Consumed by
     * onServiceConnected or refreshPlaylistView, whichever finds both the service and a playlist
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioCacheService binding. The cache files are set before the sync task starts,
     * so CacheSyncTask reads entries from the merged cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aClass, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file, then merges this activity's own cache file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio514028_cache.dat");
            // The task gets a back-reference to this activity, from which it reads the playlist
            // and both services while running in the background.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio514028.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName aClass) {
            // trackInfoLoader is dropped together with the binding.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so the elapsed time
     * blinks while playback is paused. stopTitleBlink and onStop force the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Polls the service position once a second. It posts itself again only while the service
     * reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // getPosition returns -1 when no position is available; the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // The reschedule goes through seekBar.postDelayed, so it runs on the UI thread one
                // second later.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Request code 50 comes from requestWriteSettings, which opens the system write-settings
     * screen. The grant is rechecked with canWriteSettings instead of reading resultCode; when
     * granted, the saved request continues into the storage-permission step, otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must still be set, since a cancel in the confirm dialog
                    // resets them to -1.
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        saveAsSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service through
     * start intents. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the local current index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service first, so the index in the intent refers to it,
        // and resets the resume position to 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index is the playlist's current one, or 0 without a playlist; the player
                // type extra is 0, as in every play and start intent in this class.
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    // With no playlist at all, previous and next show an error toast instead.
                    if (id == R.id.prev) {
                        if (serviceHasThisPlaylist()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.next) {
                            if (serviceHasThisPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Shuffle toggles between its two modes, and the toast names the new
                            // one.
                            if (id == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = getRepeatMode();
                                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step
                                    // persists the mode and shows its toast. Example: pressing
                                    // twice from OFF ends at ALL_TRACKS.
                                    switch (repeatMode) {
                                        case OFF: repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK: repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS: repeatMode = Playlist.RepeatMode.OFF;
                                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                            break;

                                        default: break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateContextMenu and the group id picks the
     * action. Menu items with id -1 and unknown groups go to the base class. Groups 1 to 4 and 6
     * are added in this class; the others are matched here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
        // the lookup that fills the track info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a ringtone, notification sound or alarm sound. When system settings
        // are not yet writable, the user is first sent to the write-settings screen, and
        // onActivityResult resumes the same request.
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }

            // Share sends plain text; an item that cannot be resolved or a missing playlist shows
            // a toast and no intent is started.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeItem builds the listening_to text with title, tags and, for
                            // remote items, the uri.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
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
            }

            case 11: {
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent below gets its own code from RequestCodes.next().
                        // With flags 0, asking again with the same code and an equal intent would
                        // return the existing PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the index, the playlist id, the manager's action
                        // prefix, the title when present and a PendingIntent that loads the saved
                        // playlist file, so playback can start later when this activity may be
                        // gone.
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio514028_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio514028_PlaylistManager.buildLoadIntent(this,
                                "Audio514028_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // This PendingIntent is handed to the cache service, which is meant to
                        // fire it once the download completes.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false. Items that are not downloadable, and live streams, are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track; resume position and auto-resume are reset before the pause action is
            // sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Stop follows the same test as pause: service on this playlist and the row is its
            // current track.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    // Either branch resets the saved cache progress for the track's uri to 0; only
                    // the current track in the service is also sought to position 0. The list is
                    // redrawn only if something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is read before the playlist source is chosen, and the theme colors are applied last, once
     * the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio514028_activity_title);

        // music_controls.xml is inflated into the stub; with NO_ID the inflated root keeps the id
        // given in that layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The adapter is set later in refreshPlaylistView, so the list stays empty until a
        // playlist is available.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a track-info lookup was pending at save time; together with showingTrackInfo
        // it makes the load below pass a maximum age of 0 instead of one day.
        boolean hasTrackInfo = false;
        // The keys here mirror those written in onSaveInstanceState; missing keys yield null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown right away, before the service connects and
            // updatePlayerUi decides whether to replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same value onRestart passes to
        // loadPlaylist.
        long maxAge = 24 * 60 * 60 * 1000;

        // -1 when the launch intent lacks the "AutoPlayTrack" extra.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // While the manager is idle, an expandable playlist is requested from it and a fixed one
        // is built here from four resource arrays. While it is loading or expanding, the broadcast
        // of that running job delivers the playlist instead.
        boolean loadingOrExpanding = Audio514028_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio514028_track_types,
                    R.array.Audio514028_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // handled by PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : maxAge);
            } else {
                // The key "Audio514028/playlist_62" is the same one expandPlaylist uses, so both
                // paths build playlists under one key.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio514028/playlist_62";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio514028_track_files,
                        R.array.Audio514028_track_titles,
                        R.array.Audio514028_track_descriptions,
                        R.array.Audio514028_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved modes are applied to the new playlist before it is shown.
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the saved value
            // read above is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio514028_track_types,
                        R.array.Audio514028_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the spinner; showRefreshSpinner defers it through
            // progressPending until the menu exists.
            if (Audio514028_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is the progress dialog shown during a track-info lookup, 2
     * the track info dialog. Managed dialogs are created once per id until removeDialog, while
     * onPrepareDialog runs on every show, which is where the content is filled in and the lookup
     * is started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the item and removes the dialog, so the
                // next showDialog(3) creates it again and starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the OK button and cancelling clear showingTrackInfo, so the
                            // dialog is not rebuilt after recreation.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed. Refresh is kept only when
     * refreshNeeded, and a spinner requested before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here; before this call showRefreshSpinner can only set
        // progressPending.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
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
     * The lookup is cancelled so its callback does not show dialogs after destruction. pendingItem
     * has already been written to the state bundle by onSaveInstanceState, so clearing it here
     * does not lose it for a recreated activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service when it has a track, else from the playlist's current
     * item; the no_track placeholder is never shared as a title. Example: now-playing "Song" on a
     * remote item gives the listening_to text for "Song", a space, then the item's uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // A title equal to the no_track string is skipped, so only the uri of a remote
                // item is shared in that case.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        final String noTrackTitle = getString(R.string.no_track);
                        if (!title.equals(noTrackTitle)) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the current playlist item is described, if there is
                    // one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // The repeat items need a playlist; without one the item is reported unhandled and
            // passed to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The shuffle items set the mode but leave handled false, so the base class's
            // onOptionsItemSelected receives them too.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The scroll position is saved before the expansion replaces the list, so
            // refreshPlaylistView can restore it afterwards.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        // Returns true for handled items; everything else is answered by the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position, current track and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    View trackInfoView;

    /**
     * For id 2, each section is shown only when its text is non-empty, and its heading, divider
     * and text are hidden together otherwise; the title falls back to track_has_no_title. For id
     * 3, the lookup for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled in unless showingTrackInfo is set and the view from onCreateDialog
        // exists.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeader != null) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out; trackInfoScrollY comes from onSaveInstanceState or is
                            // 0 for a fresh lookup.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descHeader != null) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            // Starts the lookup for pendingItem: streams through StreamInfoTask, assets through
            // AssetInfoTask, other files through FileInfoTask. Streams report to showTrackInfo;
            // assets and files fill the dialog with their tags.
            if (id == 3) {
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    // Live streams are queried only when their uri differs from lastFailedUrl; a
                    // stream that already failed goes straight to showTrackInfo with empty info.
                    if (pending.type.isLiveStream()) {
                        if (isNewFailedUrl(pending.uri)) {
                            pendingItem = pending;
                            StreamInfoTask.DownloadListener2 listener =
                                new StreamInfoTask.DownloadListener2() {
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(pending, info);
                                    }

                                    // A status page that could not be read (-1) or understood
                                    // (-3) becomes lastFailedUrl, so that stream is not queried
                                    // again.
                                    public void onError(String html, int code) {
                                        if (code == -1 || code == -3) {
                                            lastFailedUrl = html;
                                        }
                                    }
                                };
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = pending;
                        TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                // A null result still opens the dialog, with empty artist, album
                                // and year; title and description come from the playlist item, and
                                // the shoutcast section is cleared.
                                public void onTrackInfo(TrackInfo info) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    // The progress dialog is removed before dialog 2 is shown, so
                                    // the two never appear together.
                                    removeDialog(3);
                                    trackInfoTitle = pending.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                        // Assets are opened through AssetManager.openFd with the playlist folder
                        // prefixed when it is non-empty. Example: folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3".
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = fileName;
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + '/' + fileName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup; removing the
                                // dialog and the toast are posted, so they run after this prepare
                                // call has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                String text = getString(R.string.no_track_information);
                                                Toast.makeText(Audio514028.this,
                                                    text,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up; the progress dialog is
                    // removed and the no_track_information toast shown, again through a post.
                    if (mainHandler != null) {
                        mainHandler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    String text = getString(R.string.no_track_information);
                                    Toast.makeText(Audio514028.this,
                                        text,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, so the radio
     * choices reflect stored preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId =
                    mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem checked = shuffleSubmenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode outside the three known ones checks the off item.
                switch (mode) {
                    case OFF: itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all;
                        break;
                    default: itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checked = repeatSubmenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by saveAsSoundWithPermission and are
     * mapped to RingtoneManager types here. An empty grantResults, as after an interrupted
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code and outcome, so a later grant
        // cannot replay a stale one.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status triggers another expansion; a SAVED one
     * reloads with a one-day maximum age, 86,400,000 ms. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio514028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog is showing, so after recreation without it the read default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live scroll view, since trackInfoScrollY holds only what was
        // last restored or saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration happen on every start and are released in onStop, so the
     * service state reaches the UI only while the activity is visible. updatePlayerUi at the end
     * shows the disconnected state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with BIND_AUTO_CREATE, so the service is created if it is
        // not running yet.
        if (!serviceConnected && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(
                    "com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so it is true as soon as the bind
            // request is accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Five service broadcasts drive the controls: state, now-playing text, position, track
        // change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio514028.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The receiver listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Releases what onStart set up: the expandable playlist is saved unless the manager is already
     * saving or expanding, the cache task is cancelled, both services are unbound and the three
     * receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio514028_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // onPostExecute of a cancelled task does nothing, so no list refresh runs after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is tied to serviceConnected; both flags are then cleared so the next onStart
        // binds again.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindingInProgress = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped; setTrackTitle and updatePlayerUi look
        // them up again with findViewById.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and progressPending cleared, since the manager broadcasts are
        // no longer received after this point.
        hideRefreshSpinner();

        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
        // -1 means no swatch color, and the controls keep their background. buttonColor is passed
        // on, where -1 again means take the theme color.
        if (swatchColor != -1) {
            int color = swatchColor;
            toolbarColor = color;

            // The controls are looked up by the music_controls id; if the inflated layout root
            // carries another id, no background is set.
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(buttonColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; only album "B" gives "Song (B)"; no tags gives "Song". Remote items get a
     * space and their uri appended. Without a title the uri alone is used, and a null item yields
     * an empty description.
     */
    private String describeItem(AudioItem item) {
        String descr = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Tags are joined with ", " in the order artist, album, year, and only non-empty
                // ones are included.
                if (hasArtist || hasAlbum || hasYear) {
                    descr = title + " (";

                    if (hasArtist) {
                        descr += artist;
                        if (hasAlbum) {
                            descr += ", " + album;
                        }
                        if (hasYear) {
                            descr += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            descr += album;
                            if (hasYear) {
                                descr += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                descr += year;
                            }
                        }
                    }

                    descr += ")";
                } else {
                    descr = title;
                }

                // For a remote item the uri follows the description after a space.
                if (item.isRemote()) {
                    String url = descr;
                    if (descr.length() > 0) {
                        url = descr + " ";
                    }
                    url += item.uri;
                    descr = url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    descr = item.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, descr);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // This file holds the repeat and shuffle modes; the list position lives in getPreferences,
        // a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the playlist's mode, then the service's, then OFF are the
     * fallbacks when no mode is read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode answers OFF when nothing is stored, so on a fresh install the mode
        // is OFF.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The stored name goes through RepeatMode.valueOf, which throws IllegalArgumentException for a
     * name that is not a RepeatMode constant; an absent key yields OFF.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode =
                Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * "PLAYLIST_MODE" holds the ShuffleMode name; an absent key yields SEQUENTIAL, and an unknown
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode =
                Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                                       Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences; 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition answers -1 when no row is fully visible, for
            // example on an empty list, and 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service exists, a playlist exists and the service's playlist counts as
     * the same one by isSamePlaylist.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Colors the play, pause, previous and next buttons and both time labels with primaryColor,
     * and the shuffle and repeat indicators with accentColor. -1 takes the primary color from the
     * toolbar theme; any other value is used as given.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            primaryColor = titleColor;
        }
        // accentColor defaults to primaryColor and is replaced by the theme's secondary color
        // whenever a toolbar theme style resolves.
        accentColor = primaryColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone hardware for the ringtone type; each failure shows its own toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // getRingtoneTypeName throws IllegalArgumentException for a type other than ringtone,
        // notification or alarm, including inside this error toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without phone hardware; only
                        // the ringtone type is refused.
                        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; while it cannot be found the text is dropped.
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
     * Pushes the mode to the service and the playlist, updates the indicator and persists the mode
     * under "REPEAT_MODE". The menu path passes a null message, so only the button path shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist and shuffles both when
     * switching to SHUFFLE, then updates the indicator and saves the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only if its order already differs from this
                // one's. When both fields hold the same instance, as after onServiceConnected
                // adopts it, the shuffle above already reordered it and the two stay in step.
                if (playlist == null ? true : !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The single toast is created on first use with empty text, then updated and shown again for
     * each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the manager has it when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.action.SAVE", null, this, Audio514028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514028_playlist.json");
        Audio514028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load "Audio514028_playlist.json" if it is no older than maxAgeInMillis.
     * PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
     * expanding.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.action.LOAD", null, this, Audio514028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514028_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the key, modes and owner class, hands it to the manager
     * together with the four resource array ids, and asks for the expansion to be saved to the
     * same file. The PLAYLIST_EXPANDED broadcast then delivers the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514028_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio514028/playlist_62";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio514028_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514028_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514028_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514028_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514028_track_types);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514028_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one, then restores the scroll position. With a service
     * present it then fires a pending auto-play or first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio514028));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter has its data, so the saved index exists in the list.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist = true;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A stopped service always gets the track; a paused one gets it
                // only when it holds another playlist.
                if (audioService.isStopped() || (audioService.isPaused()) && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not the track was played, so it is tried
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a pending first track nothing else happens, and pendingFirstTrack is
                // left unchanged.
                if (!pendingFirstTrack) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Same precedence as above: a stopped service, or a paused service holding another
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused()) && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Sets the playlist's current index, then plays through the service only when the adapter
     * resolves an item at that index and the service is bound. The playlist is handed over first
     * so the index in the play intent refers to it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes updatePlayerUi replace the title with the new
            // now-playing text.
            trackTitleView = null;

            // When no connection exists yet, the same intent is also used for a bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceConnected) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Syncs the playback position of the service's playlist into the newly loaded one and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is simply handed over. Otherwise the
        // current index is carried over only when the service's playlist differs from the
        // activity's old one but matches the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the one the
                    // service is playing; otherwise the new playlist is searched for that item,
                    // first by item and then by uri. Example: index 4 but another item at 4 leads
                    // to a search.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from both searches, or an index out of range in the new playlist,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all. resumePosition is reset to 0, as
            // in every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Resolves the cached path through the cache service and checks the file on disk; false
     * without a bound service or a non-empty path. The field is read once into a local because
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when there is no item, so a deferred spinner is dropped too.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Below API 23 modifying system settings is not a runtime grant, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone hardware; otherwise a phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * True only for MEDIA_MOUNTED, a read-write mount; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Re-finds the seek bar on each call. While the service plays this playlist, the seek bar,
     * times, title and buttons follow the service and the progress loop starts if playing;
     * otherwise everything is reset to 0:00 and the no_track title and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrentPlaylist =
                    audioService != null && serviceHasThisPlaylist();
            if (playingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions in the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced unless a title view is cached and statusText is
                    // something other than no_track. Example: statusText "Song A" from a broadcast
                    // stays; after playTrack clears trackTitleView the service's now-playing text
                    // is shown.
                    boolean replaceTitle = true;
                    if (trackTitleView != null && statusText != null) {
                        String noTrackTitle = getString(R.string.no_track);
                        if (!statusText.equals(noTrackTitle)) {
                            replaceTitle = false;
                        }
                    }

                    if (replaceTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    // Starts the one-second position loop only when playing; progressUpdater stops
                    // itself once playing ends.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. Only user drags seek, and only while
                // the service still plays this playlist; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingCurrentPlaylist = serviceHasThisPlaylist();
                                if (playingCurrentPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here because playingCurrentPlaylist required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redrawn so rows lose any playing state once the service no longer plays this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so onSaveInstanceState keeps
     * the latest title.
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

    /**
     * Stops the blink and forces the time label visible, so it never stays hidden on an invisible
     * tick. Nothing happens until the time label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastFailedUrl.
     */
    private boolean isNewFailedUrl(String url) {
        return url == null ? false : !url.equals(lastFailedUrl);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main handler, since the
     * stream callback may call this off the UI thread. Stream info adds the song title and a
     * listener and bitrate block; artist, album and year stay empty for streams.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    // Null or empty info shows only the item title and clears the shoutcast
                    // section.
                    if (info == null || info == StreamInfo.empty()) {
                        String title = item.title;

                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = item.title;
                        // The current song title goes under the item title after two line
                        // separators. Example: "Radio X", a blank line, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        trackInfoTitle = title;

                        // status 0 reads as offline, any other value as online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcastInfo =
                                getString(info.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in primaryColor and
     * ALL_TRACKS the repeat icon in primaryColor, so the two active modes stand out from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawableId;
            int color;
            switch (mode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setImageDrawable(getResources().getDrawable(drawableId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in accentColor; SHUFFLE only changes the tint to
     * primaryColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the request, then asks before opening the system write-settings screen for this
     * package. OK launches it with request code 50, answered in onActivityResult; cancel, the
     * negative button and dismissal clear the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Stores the request, then ensures WRITE_EXTERNAL_STORAGE. With the grant present, types 1 to
     * 3 map to ringtone, notification and alarm and setAsRingtone runs at once; otherwise the type
     * doubles as the permission request code, so onRequestPermissionsResult knows which sound to
     * set.
     */
    private void saveAsSoundWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first and OK sends
            // the request with the stored type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio514028.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // A type outside 1 to 3 sets nothing, yet the pending request is still cleared.
            switch (type) {
                case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button argument;
     * back or outside-touch dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service plays
     * this playlist, play otherwise. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
     * buttons, blink and title by state and then redraws the list; position, now-playing text and
     * error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylist = serviceHasThisPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        String noTrackTitle = getString(R.string.no_track);

                        // A stopped service clears the title, except when it already shows the
                        // no_track text. Example: "Song A" becomes "".
                        if (statusText != null && !statusText.equals(noTrackTitle)) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing already shows the pause button and the new now-playing text, with
                    // progress reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Redrawn after every state change so the list's rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Uses the cached seek bar only; if none is cached the position update is dropped.
                if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra(
                                "com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. While the service is stopped, non-empty text
                        // becomes "" unless the title already reads no_track.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                AudioService.PlaybackState playbackState = audioService.getState();
                                if (playbackState == AudioService.PlaybackState.Stopped) {
                                    String noTrackTitle = getString(R.string.no_track);

                                    if (statusText != null && !statusText.equals(noTrackTitle)) {
                                        title = "";
                                    }
                                }
                            }
                        }
                        setTrackTitle(title);
                    } else {
                        // An error message is shown in the title line; an error broadcast without
                        // a message leaves the title unchanged.
                        if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, reapply
     * saved modes, sync it with the service and redraw; NOT_LOADED starts an expansion; an ERROR
     * with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since the comparison must use
                // the old playlist. A service with no playlist counts as matching.
                boolean serviceHasSamePlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio514028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist already hands the playlist to the service when the
                    // service holds one; the block below repeats the hand-over for a service that
                    // held none or the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back with the modes just applied.
                    savePlaylist();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    // After the UI refresh, a service paused on this playlist resumes the blink.
                    if (audioService != null && serviceHasThisPlaylist()) {
                        boolean isPaused =
                                audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // Same steps as a load, without savePlaylist, since the expand request already
                    // asked the manager to save; the spinner is hidden even when no playlist
                    // arrived.
                    if ("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean serviceHasSamePlaylist =
                                audioService != null && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist newPlaylist = Audio514028_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshPlaylistView();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (serviceHasSamePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }

                        hideRefreshSpinner();
                    } else {
                        if ("com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusString = intent.getStringExtra(
                                "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                // valueOf throws for a status name that is not a PlaylistStatus
                                // constant; only ERROR_EXPANDING has an effect.
                                PlaylistStatus status =
                                        PlaylistStatus.valueOf(statusString);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        hideRefreshSpinner();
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

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields directly. Returns whether any entry changed, and onPostExecute then
     * redraws the list. Cancelled by onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio514028 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cacheService = activity.audioCacheService;
            // Set whenever an entry's flag or state is written, so the list is redrawn only when
            // needed.
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, entries are also matched against playback: queued downloads
                // start, stale playing states are stopped and the current track gets its live
                // state. Without one, only pin flags are reconciled.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // cur is AudioItem.empty() when the service holds another playlist; isCurrent
                    // is only acted on together with samePlaylist.
                    AudioItem cur = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(cur);

                            if (cacheService.containsItem(uri)) {
                                CacheItem info = cacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. Example: a pinned item whose file was deleted
                                // is unpinned. A downloaded, unpinned entry is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (info.pinned) {
                                    if (!(enableCache && activity.isCachedFileAvailable(info.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(info.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = info.state;
                                // With auto-download on, queued items that are downloadable and
                                // not streams are downloaded. An entry marked PLAYING or STREAMING
                                // that is not the service's current track is set to STOPPED.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state its entry is left
                            // as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only pin flags and downloaded entries are reconciled, by
                    // the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem info = cacheService.getCacheItem(uri);
                                if (info.pinned) {
                                    if (enableCache && activity.isCachedFileAvailable(info.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.isCachedFileAvailable(info.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
