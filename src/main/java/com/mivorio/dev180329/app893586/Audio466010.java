/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and per-track cache state. Loading, expanding
 * and saving the playlist are handed to Audio466010_PlaylistManager by started-service intents.
 * The results come back as local broadcasts to PlaylistManagerReceiver, and playback state,
 * position and text changes come back to AudioServiceReceiver. onStart binds both services and
 * registers the receivers, and onStop saves the list, unbinds and unregisters, so live service
 * updates reach the screen only between those two calls. The shared fields playlist and
 * audioService are compared through serviceHasThisPlaylist to decide whether the controls mirror
 * the service or are reset. Context-menu actions chain permission requests before setting
 * ringtones, start downloads and sharing, and fetch track info through dialog 3 (progress), which
 * then opens dialog 2 (details).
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so taps on buttons, rows and row menus all end in methods of this
 * class.
 */
public class Audio466010 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after SetRingtoneService
     * runs, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the five PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist while keeping the user's repeat and shuffle choices, NOT_LOADED falls back to
     * expanding from resources, and an ERROR whose status is ERROR_EXPANDING hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            // Starts true and is cleared below when the service is missing or holds a different
            // non-null playlist, so a service busy with another list is not switched over to this
            // one. A service whose playlist is null keeps the flag true and receives the new list.
            boolean updateService = true;
            if (loaded) {
                // Traced: audioService null gives false. A service playlist of null gives true. A
                // service playlist that is the same playlist as ours gives true. Any other service
                // playlist gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                //  Save the RepeatMode and ShuffleMode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through this static holder. A null result
                // leaves the current playlist and the screen as they were.
                Playlist newPlaylist = Audio466010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    //	Switch to the new playlist
                    playlist = newPlaylist;

                    //	Restore the RepeatMode and ShuffleMode settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter is refreshed. It selects the service's current track
                    // in the new list, copies the service state into it and hands the list to the
                    // service, so the rows drawn next already show the playing track.
                    inlineSyncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted list back to the same JSON file, so the restored modes
                    // persist. The EXPANDED branch below does not save here because expandPlaylist
                    // already asked the manager to save after expanding.
                    savePlaylist();

                    // When the flag is still true, audioService cannot be null, because a null
                    // service clears it above. Setting resumePosition to 0 keeps the service from
                    // resuming the old list's offset on the new list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    //	Since the user may have switched playlists, we have to
                    //	restore the player's previous state or they may wind up
                    //	in a state that seems quite confused!
                    if (audioService != null && serviceHasThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                // Returning here keeps the LOADED path from falling into the checks for the other
                // actions below.
                return;
            }
            if ("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the bundled resource
                // arrays. That result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Adopts the expanded list the same way as LOADED, but without saving or updating the
            // seek bar. The refresh spinner started by expandPlaylist is hidden even when no list
            // came back.
            if ("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                //  Save the RepeatMode and ShuffleMode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio466010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    //	Switch to the new playlist
                    playlist = newPlaylist;

                    //	Restore the RepeatMode and ShuffleMode settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlineSyncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs whether or not newPlaylist was null, so a failed expansion does not leave
                // the spinner turning.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this block. Its STATUS extra names a
                // PlaylistStatus constant, and valueOf throws IllegalArgumentException for any
                // other non-null string.
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expansion failure changes the screen. Other error statuses are
                        // ignored here.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the transport controls: play/pause button, seek bar,
     * time text and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service plays some other playlist, so another
            // screen's playback cannot drive this screen's controls.
            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The pause button appears as soon as preparing starts, so the user can stop a
                    // slow stream. Progress and time are zeroed for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        //	Don't display the "No Track" string if the service is playing
                        //	a stream but hasn't gotten around to updating the string yet.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and posts progressUpdater again,
                        // which then repeats once a second while the service reports playing.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // The flashing current time shows the paused state, and the Preparing,
                        // Playing and Stopped cases stop it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play-state indicators match.
                // This relies on recyclerView, which onCreate sets before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which updateSeekBar
                    // sets from getDuration. A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes the No Track string. Text arriving while the
                // service is stopped and the screen shows an older title is blanked instead.
                if (text != null && text.length() != 0) {
                    //	Don't display the "No Track" string if the service is playing
                    //	a stream but hasn't gotten around to updating the string yet.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A missing message leaves the
                // current title in place.
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private static boolean quiet = true;
    /**
     * Shared by all instances of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Together with the next field, carries the chosen sound type (1 ringtone, 2 notification, 3
     * alarm) and the track row across the rationale dialog, the system permission prompt and the
     * write-settings screen. -1 means nothing is pending, and each path resets both to -1 when it
     * ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message on screen
     * instead of queueing several.
     */
    private Toast toast = null;

    //	Activity variables

    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onStop unbinds but leaves this
     * reference, so code that may run later checks it for null.
     */
    private AudioService audioService;
    /**
     * The tint for controls in their on state. applyColorScheme replaces it with the theme or
     * toolbar contrast color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    /**
     * The tint for the shuffle and repeat indicators when their mode is off. applyColorScheme
     * derives it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding, so onStart and playTrack do not issue a second
     * bind. onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick and decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Built on the thread that creates the activity, so the work posted to it by the dialog and
     * track-info code runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader serviceHolder;
    private int lastRotation = -1;
    private boolean cacheBound;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * refreshTrackList and onServiceConnected each consume it, whichever first sees both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The value saved when a stream status page could not be read or understood. isNewHtml
     * compares a stream's uri against it, and it survives recreation under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * The metadata fetch now running, if any. Cancelling the progress dialog and onDestroy both
     * cancel it.
     */
    MetadataTask trackInfoTask;

    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that after recreation
     * onCreate treats a fetch as still pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True when Playlist.isExpandable reports the resource list as expandable. It decides whether
     * onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first path that has both a playlist and a bound service plays track 0 and
     * clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu starts the spinner when the flag is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item for expandable lists and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * This field and the five below hold the texts shown in the track info dialog. They are saved
     * in the instance state so the dialog can be shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A copy of the title text, so code can compare it with the No Track string without reading
     * the view. setTrackTitle updates it even when the view has not been found.
     */
    private String statusText;
    /**
     * Each tick flips the current-time text between visible and invisible. stopBlinking makes it
     * visible again, so playback does not resume with the time hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for its position and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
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
     * The saved scroll offset of the info dialog. onPrepareDialog restores it, and each newly
     * fetched result sets it back to 0.
     */
    int trackInfoScrollY = 0;
    boolean showingTrackInfo = false;

    /**
     * Resolved once in onCreate and used to name the app in the fallback share text.
     */
    int appNameId = -1;

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row that is no longer bound, so negative positions are
        // ignored rather than sent to playTrack.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since the info fetch needs
                // its uri and type.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only when the device reports a phone radio, which matches the
            // check setAsRingtoneOrSound makes before applying a ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Continues a ringtone, notification or alarm assignment once external storage may be written.
     * With the permission granted it applies the sound at once. Otherwise it asks, and the answer
     * arrives in onRequestPermissionsResult with the same request code.
     */
    private void requestAndSetAudio(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission once, so an explanation is shown first
            // and the system prompt opens only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read instead of the parameter because this listener
                                // runs later, after the dialog is dismissed.
                                ActivityCompat.requestPermissions(Audio466010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Any button other than OK cancels the whole flow, so a later
                                // permission result cannot apply a stale request.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        } else {
            // The granted path applies the type matching the request code and clears the pending
            // pair. An unknown code only clears it.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Builds the share text as title, then album, artist and year in brackets joined by commas,
     * then the uri for remote items, all passed through the listening_to format. For example,
     * title Song, artist B and year 1999 with no album gives "Song (B, 1999)". With no title the
     * uri is used alone, and with neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Remote items also carry their uri, separated from the title part by a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                text = (uri != null && uri.length() > 0 ? item.uri : "");
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        if (pos == -1) return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // The info fetch starts in onPrepareDialog for dialog 3, which reads pendingTrackInfoItem.
        // That is why the item is stored before showDialog is called.
        if (groupId == 6) {
            //	Show track info for the specified item.
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {

            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                // On Android 6.0 and later, setting a system sound first needs the write-settings
                // grant. With it the storage permission is checked next, and without it the user
                // is sent to the settings screen first.
                if (canWriteSettings()) {
                    requestAndSetAudio(1, pos);
                } else {
                    requestWriteSettingsThenSet(1, pos);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestAndSetAudio(2, pos);
                } else {
                    requestWriteSettingsThenSet(2, pos);
                }
                break;
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestAndSetAudio(3, pos);
                } else {
                    requestWriteSettingsThenSet(3, pos);
                }
                break;
            case 4:
                if (!shareAllowed) {
                    break;
                }
                {
                    // The share entry sends plain text through ACTION_SEND. A missing playlist or
                    // item shows a toast instead and starts nothing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String shareStr = buildNowPlayingText(item);
                            if (shareStr.length() == 0) {
                                shareStr = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareStr);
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
            // The play intent goes to the cache service as a PendingIntent, so playback of this
            // track starts once the download finishes. A second PendingIntent to reload the
            // playlist travels with it. Without a bound cache service, the same request is started
            // as a DOWNLOAD intent.
            case 11:    //	Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // PendingIntents that differ only in extras match each other, so a
                        // repeated request code could return an earlier intent carrying another
                        // track's index.
                        int playIntentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio466010_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        Intent plistIntent = Audio466010_PlaylistManager.createLoadIntent(this, "Audio466010_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plistIntent, 0));
                        PendingIntent cachedIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (cachedIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, cachedIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", cachedIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound service is called directly, otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts it. Live streams and items that are not downloadable are
            // skipped.
            case 12:    //	Download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:    //	Cancel download
                // Cancelling needs a bound cache service, since no intent path is used here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:    //	Play
            case 15:
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    //	Pause
                // Pause and Stop act only when this row is the current track of the service's
                // playlist, so the menu of another row cannot pause something else. Both clear
                // resume state first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:    //	Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:    //	Seek to start
                // When the row is the track now playing, the service seeks to 0 and the stored
                // progress is cleared as well. For any other row only the stored cache progress is
                // reset. Rows are redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean plistChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        //	Reset item's seek position to start
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        }
                        plistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        plistChanged = true;
                    }
                    if (plistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    //	Delete from Cache
                // Deleting uses the bound service when present, or a DELETE intent that starts the
                // service otherwise.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Applies a track as ringtone, notification or alarm sound after checking, in order, that
     * storage is mounted, a playlist exists, the index is valid, the item is not a live stream,
     * and the device has telephony when a ringtone is asked for. The work is done by
     * SetRingtoneService, which gets the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current in the local list, then asks the service to switch to this playlist
     * and play it. Nothing is sent when the adapter has no item at that position or the service is
     * not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            //	Tell audioService to switch to the specific playlist we want to play.
            audioService.setPlaylist(this.playlist);

            //	Reset resumePosition after user hits play
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound yet, binding with the play intent also connects it.
            // onServiceConnected then updates the seek bar, so only the bound case calls
            // updateSeekBar here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * This setter and the two below look up their view lazily, because onStop clears the cached
     * references and the view may not exist during early lifecycle calls.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later checks against the No
        // Track string still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466010_activity_title);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager. An
     * empty placeholder with the current modes is published first as the manager's current
     * playlist. The EXPAND intent then carries the resource ids and the file to save to, and the
     * result comes back as PLAYLIST_EXPANDED while the refresh spinner turns.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466010_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio466010/playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio466010_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466010_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466010_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466010_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466010_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466010_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, restores the saved scroll position,
     * and then handles pending autoplay. Autoplay starts only when the service is stopped, or
     * paused on a different playlist, so a track paused on this list is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466010));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        boolean samePlaylist;
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // For example, with autoPlayTrack 2 and the service paused on this same list, nothing
            // plays, but the request is still cleared to -1 below.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only when one of the two autoplay branches ran, so autoPlayPending stays set
        // while neither applied.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // A named preference file that holds the repeat and shuffle modes. It is separate from
        // getPreferences, which stores the scroll position for this activity only.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are tried in that order only
     * when no preferences object is returned.
     */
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

    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode name.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL, and the same valueOf rule applies to ShuffleMode
            // names.
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences state = this.getPreferences(MODE_PRIVATE);
        if (state != null) {
            // A list position saved by saveScrollPosition, defaulting to the top row.
            int lastPosition = state.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(lastPosition);
        }
    }

    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored. The method returns -1 when no row is fully
            // visible, which is saved as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = this.getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position. commit writes synchronously, so the values are on disk before
                        // the activity goes to the background.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean serviceHasThisPlaylist() {
        // The central test used across the class: true only when the service is bound and its
        // playlist is the same playlist as the one on screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = false;
        // Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so only newer
        // versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Explains the need, then opens the system screen where the user allows this app to modify
     * settings. Returning from it lands in onActivityResult with request code 50, which resumes
     * the pending assignment.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener, so every caller clears its pending state in
     * both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress indicator. Without a
            // menu yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes, so storage mounted read-only is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have a name. Any other value throws, so
                // callers pass one of those constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Tints the player controls. An argument of -1 takes the primary color of the toolbar theme,
     * leaving activeColor unchanged if that theme attribute does not resolve. inactiveColor is the
     * theme's secondary color derived from activeColor, or equal to it without a theme. Shuffle
     * and repeat are tinted inactive here and retinted by their update methods when on.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResource), this.activeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView imgView = (ImageView) this.findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) this.findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The playlist is published to the manager's static holder before the SAVE intent starts, so
     * the manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.action.SAVE", null, this, Audio466010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466010_playlist.json");
        Audio466010_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference may no longer hold the service, which leaves audioService null; every use
            // below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference resolves to null, because the binding itself is
            // held and onStop must still unbind it.
            serviceBound = true;
            updateSeekBar();

            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds the same playlist, its instance replaces ours, so
            // track changes made by the service show in the rows. When the service holds no
            // tracks, it is given our list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay runs here for a start that reached this point before refreshTrackList
                // saw a bound service. Both fields are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because the modes can now come from the service or the
            // adopted playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at its files and starts a CacheSyncTask to reconcile
     * the cache entries with this playlist. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            //	Set service's cache file so it can handle updates automatically
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio466010_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.activity = Audio466010.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The binding is gone, so the flag is cleared and onStart binds again.
            serviceHolder = null;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the info dialog
        // reopens at the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order matters: the control stub is inflated before the buttons are looked up, the
        // RecyclerView exists before any playlist is shown, and the saved state is read before
        // deciding how to load the list.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466010_activity_title);
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // inflated id from the stub.
            musicControlStub.setInflatedId(View.NO_ID);
            View stubView = musicControlStub.inflate();
            if (stubView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = (ImageButton) this.findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) this.findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so the layout is not measured again for each
        // update.
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean startPending;
        if (savedInstanceState != null) {
            // startPending becomes true when the info dialog was showing or an info fetch was
            // running. The choice of playlist load below depends on it.
            startPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Set by a caller that wants a track to start playing as soon as the list and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved JSON file, and a
        // fixed list is built from resources on the spot. A fixed list gets no broadcast, so
        // refreshTrackList is called directly.
        if (!Audio466010_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio466010_track_types, R.array.Audio466010_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                //	Only check for updates when no track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !startPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio466010/playlist_31";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio466010_track_files, R.array.Audio466010_track_titles, R.array.Audio466010_track_descriptions, R.array.Audio466010_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            //	PlaylistManager task is currently loading or expanding the list, so we
            //	can't call it until the matching events come back to the receiver.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here. After recreation they were
                // restored from the saved bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio466010_track_types, R.array.Audio466010_track_files);
            }
            // An expansion already in progress gets its spinner back. The result will still arrive
            // as PLAYLIST_EXPANDED.
            if (Audio466010_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's primary color. onToolbarSwatchReady repaints later with
        // the toolbar contrast color.
        applyColorScheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to the same
                // row once PLAYLIST_EXPANDED refreshes it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareStr = "";
                // Prefers the service's now-playing text, leaving out No Track, and adds the uri
                // for remote items. Without a service track, the local current item is used. With
                // neither, the text falls back to listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareStr = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareStr.length() > 0) {
                            shareStr = shareStr + " ";
                        }
                        shareStr = shareStr + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareStr = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = shareStr.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : shareStr;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action. bindPending blocks a second bind until onStop clears it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // The return value of bindService becomes cacheBound, so a bind that fails leaves it
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen on the in-process LocalBroadcastManager. Each null check stops a
        // second registration, and onStop unregisters them and clears the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plistFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plistFilter.addAction("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistFilter.addAction("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistFilter.addAction("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistFilter.addAction("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.broadcast.ERROR");
            plistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, plistFilter);
        }
        // Shows either the service's state or reset controls at once, before any broadcast
        // arrives.
        updateSeekBar();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored on stop, so a pause that ended on an invisible tick does not
        // leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar is looked up again on every call because onStop clears the field. Its max is the
     * service's duration, in the same unit as getPosition and seekTo.
     */
    private void updateSeekBar() {

        // The controls are enabled only when the service is bound and holds this playlist.
        // Otherwise every control is reset to the idle look and the rows are redrawn.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && serviceHasThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max is the track length reported by the service, so progress values from
                    // getPosition and the broadcasts fall inside it. Without a track, progress
                    // just returns to 0.
                    seekBar.setMax(audioService.getDuration());

                    //	If current title view is showing "No Track", trigger
                    //	the update for the current UI state, otherwise ignore it
                    //	since the current track IS playing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1, for example an unknown stream length, shows 0:00 as the
                    // total time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service holds this playlist. Programmatic setProgress calls arrive
                // with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio466010.this.audioService != null) {
                            if (Audio466010.this.serviceHasThisPlaylist()) {
                                Audio466010.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the service's state. updatePlayPauseVisibility
                // repeats the same-playlist check.
                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                //	Reset time displayed to 0:00.
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved, with its current index and modes, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio466010_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The task is cancelled before the cache service is unbound. Its loop checks
            // isCancelled between items and its result is dropped once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing the reference sends later context-menu actions down the paths that start
            // the cache service with intents.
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

        // Cached views are dropped so the next lookups find the views again, and the spinner is
        // collapsed so it does not survive into the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 with no
        // playlist. Unlike playTrack, it does not bind if the service is missing.
        if (id == R.id.play) {
            if (audioService != null) {
                //	Tell audioService to switch to the specific playlist we want to play.
                audioService.setPlaylist(this.playlist);
                //	Reset resumePosition after user hits play
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, it moves to the previous or next track itself.
            // Otherwise only the local selection moves and the rows are redrawn, without starting
            // playback.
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
        } else if (id == R.id.next) {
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, showing a toast that
            // names the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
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
                default:
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the shared Toast gets the new text and is
        // shown again.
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
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order. mode must not be null, because its name is what gets stored.
     * commit writes at once, so getRepeatMode reads the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local list. The service's list is shuffled separately unless
     * hasSameOrder reports that it matches ours, which was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The new mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other
            // value reset the drawable and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK has its own drawable. OFF and ALL_TRACKS share one drawable and differ
            // only by tint, inactive for OFF and active for ALL_TRACKS.
            switch (mode) {
                case OFF:
                    Drawable drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);

                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {

        // At most one of play and pause is visible. Pause shows only while playing on this
        // screen's playlist, so playback of another list shows the play button here.
        boolean showPause = isPlaying && serviceHasThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileKey) {
        AudioCacheService service = audioCacheService;
        // False when the cache service is unbound or the key is null or empty. Otherwise the file
        // is checked at the path the service reports for that key.
        return service != null && fileKey != null && fileKey.length() > 0
                && new File(service.getItemPath(fileKey)).exists();
    }

    /**
     * Brings the cache entries of this playlist in line with the files on disk and with current
     * playback, off the UI thread. The result is a Boolean saying whether anything changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. It gives the background loop access to the
         * playlist and both services.
         */
        Audio466010 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // The null checks use these snapshots, while the loops below read activity.playlist
            // again.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (playlist != null && cache != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadImmediate = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // item, so isSameAs is tested against an empty item instead of the service's
                    // track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A pinned entry loses its flag when caching is off or its
                                // file is gone. A downloaded entry becomes pinned if its file
                                // exists; otherwise it is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading here.
                                // Live streams and items that are not downloadable stay queued.
                                if (downloadImmediate && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                }
                                //	If it isn't the current track, it should *not* be playing or streaming at present.
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinned and downloaded rules are
                    // applied.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A pinned entry whose file still exists with caching on
                                        // needs no change. Every other matched entry changes, so
                                        // changed is set.
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed, the task was not cancelled by
            // onStop, and the RecyclerView still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved JSON list. maxAgeMillis travels as MAX_AGE_MILLISECS, and
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.action.LOAD", null, this, Audio466010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466010_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation and the next playlist load checks for updates
                                // again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills the info view from the trackInfo fields. Dialog 3 starts the fetch for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text. The group is shown only when its text is non-empty and
                // hidden otherwise, so empty fields leave no blank rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //	Restore the previous scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // description. Scrolling before then would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri differs from lastHtml gets a StreamInfoTask that asks the
                    // server for its status. A stream matching lastHtml goes straight to the plain
                    // dialog.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            // A status page that could not be read (-1) or understood (-3)
                            // becomes lastHtml, so isNewHtml skips that stream next time.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastHtml = html;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // Shared by the asset and file paths. A missing tag title falls back to the item's
                // own title, and stream status is empty for files.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file without tags (null) reads as empty tags.
                        TrackInfo tags = info != null ? info : new TrackInfo();
                        String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The progress dialog is removed before dialog 2 is shown, so the next
                        // request builds a fresh progress dialog.
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder audio and uri a.mp3 give audio/a.mp3, and with no folder the uri
                        // is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened as a file descriptor, the dialog still
                        // shows the item's title and description without tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read by FileInfoTask from their uri.
                FileInfoTask remoteTask = new FileInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed and an
            // error toast shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio466010.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri and one equal to lastHtml both count as not new.
        return !(html == null || html.equals(lastHtml));
    }

    /**
     * Hands a new playlist to the service while keeping the track the service is on selected. A
     * service holding a different playlist is left alone. A service list that is equal to ours
     * skips the index search and only gets the new list and the service state.
     */
    private void inlineSyncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //	Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at its current item.
                    // Otherwise the item is searched in the new list by identity and then by uri.
                    // For example, a service at index -1 playing X, with X at position 2 of the
                    // new list, selects 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found stays -1, which fails isValidIndex, so the new
                    // list keeps its own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows draw the right play state before any broadcast
                // arrives.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with a null service playlist too, so a service without a list receives the
            // new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The task fields are cleared at once, while the UI work is posted to the main thread.
     * StreamInfo.empty() is compared by reference.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result or the shared empty StreamInfo gives a dialog with just the
                    // item title and description.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        // For example, item title Radio with song title Tune gives Radio, a blank
                        // line, then Tune. An empty song title leaves just Radio.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + result.getSongTitle() : item.title;

                        // Status, current listeners, peak listeners, max listeners and bitrate
                        // each go on their own line. A status of 0 shows offline, and any
                        // other value shows online.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineEnd +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineEnd +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineEnd +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields, so artist, album and year are blanked and their
                    // groups hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreScrollPosition finds it after a
        // rotation or a return to the screen.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio466010_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // A swatch of -1 means none was found and the control background is left unchanged. The
        // contrast color drives applyColorScheme, and a contrast of -1 falls back to the theme
        // color there.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorScheme(contrastColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the return from the write-settings screen. With the grant, the
        // pending assignment resumes through requestAndSetAudio, which checks storage permission
        // next. Without it, the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestAndSetAudio(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
