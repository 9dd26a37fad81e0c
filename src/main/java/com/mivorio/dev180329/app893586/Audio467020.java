/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService while mirroring
 * its state in the UI. onStart binds the player and cache services and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the service references are only
 * usable between those two calls. The track list is either built at once from resource arrays or
 * loaded and expanded by Audio467020_PlaylistManager, which hands its result back through a static
 * slot plus a broadcast that swaps the list in and merges it into the service. Shuffle and repeat
 * modes persist in shared preferences and are copied into both the shown and the service's
 * playlist. A per-row context menu offers track info, sharing, caching and setting the track as a
 * ringtone, notification or alarm sound behind permission prompts.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter reports row positions straight into playTrack and
 * onCreateContextMenu.
 */
public class Audio467020 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Kept so that saveListPosition can read, and restoreListPosition can set, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameId; it names the app in
     * share text when no track text is available.
     */
    int appId = -1;

    /**
     * Each receiver is non-null only from onStart to onStop; onStart registers one only while its
     * field is null, so repeated starts do not register a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list being shown. It can be swapped for the service's own instance when both hold the
     * same playlist, or for the one the playlist manager loaded, so code must not hold on to an
     * older reference to it.
     */
    private Playlist playlist;

    // Property names for saving track info dialog state
    static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Saves lastErrorHtml, so a stream whose status page failed stays skipped after the activity
     * is recreated.
     */
    static final String LAST_BAD7_HTML = "LastBad7Html";
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * These keys and STATUS_TEXT carry menu and title state rather than dialog fields; onCreate
     * reads them back only when a saved state exists.
     */
    static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills the matching dialog.
     * Showing GETTING_TRACK_INFO_DIALOG is what starts a metadata lookup, and the lookup's
     * callback then swaps it for TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * request codes 1 to 3 that setSoundWithPermission uses, and onActivityResult reacts only to
     * this one.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each context item uses its group id to pick the action in onContextItemSelected and its item
     * id to carry the playlist position, so no two groups may share a value.
     */
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PLAY_AND_CACHE_GROUP = 11;
    private static final int DOWNLOAD_TO_CACHE_GROUP = 12;
    private static final int DELETE_FROM_CACHE_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int PLAY_TRACK_NOW_GROUP = 15;
    private static final int PAUSE_TRACK_GROUP = 16;
    private static final int STOP_TRACK_GROUP = 17;
    private static final int RESET_PROGRESS_GROUP = 18;
    private static final int CANCEL_DOWNLOAD_TO_CACHE_GROUP = 19;

    /**
     * View references found lazily by the setters below; onStop drops titleView and seekBar so the
     * next lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * onSaveInstanceState, and updateNowPlayingUi and the broadcast handlers compare it with the
     * no_track string to decide whether to replace the shown title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;

    // Shoutcast
    View trackInfoView;
    /**
     * Dialog contents: updateTrackInfo writes them, onPrepareDialog reads them, and
     * onSaveInstanceState saves them so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; it is set before GETTING_TRACK_INFO_DIALOG is shown
     * and cleared once showTrackInfo runs or the fetch is cancelled. onSaveInstanceState keeps it
     * so the value survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Status page text that StreamTrackInfoCallback.onError stored after a failed read or parse.
     * isNewErrorHtml compares a stream's uri against it, and a match makes onPrepareDialog skip
     * the network lookup and show the item's own fields.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;

    /**
     * Set from the binder in playerConnection and nulled only in onDestroy; nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service, non-null only between cacheConnection connecting and onStop. Cache
     * actions that need it either fall back to intents for AudioCacheService or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's result rather than the connection state, so it turns true as soon as
     * binding starts and blocks a second bind on the next onStart.
     */
    private boolean cacheBound;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // For setting ringtone (API >= 23)
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    // Show a Toast to e.g. report shuffle status. Re-used
    private Toast toast = null;

    // Use accentColor for indicators when shuffle/loop enabled, tintColor for ones disabled
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Last toolbar swatch colour, applied as the control bar's background.
     */
    private int toolbarColor;

    /**
     * serviceBound follows the player connection, while bindRequested marks a bind call already
     * made so onStart does not bind again before it connects. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean retainingInstance;

    // True if current playlist can be expanded
    private boolean playlistExpandable;

    private TrackInfoLoader cacheCallback;

    // Track whether the first track should be played once the playlist is ready
    private boolean pendingAutoPlay;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh menu item, kept only when needRefreshAction is true. startProgressWhenReady
     * remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it.
     */
    MenuItem refreshItem;
    private boolean needRefreshAction, startProgressWhenReady;

    /**
     * These flags gate both adding the context menu entries and acting on them, so a disabled
     * entry does nothing even if its item arrives.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Puts the share item in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped by each blink tick; the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * there, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to play once the playlist and service are both ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected or refreshList
     * runs with both ready consumes it.
     */
    int autoPlayTrack = -1;

    /**
     * Play and pause share one spot: updateControls shows exactly one of them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes.
     */
    static final String PLAYLIST_STATE = "com.mivorio.dev180329.app893586.AudioActivity";

    /**
     * Keys in that file; the values are enum names written by setRepeatMode and setShuffleMode and
     * read back with valueOf.
     */
    static final String REPEAT_MODE = "REPEAT_MODE";

    static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Player connection. Adopting or handing over the playlist happens here because it needs the
     * service instance, and any autoplay request that was waiting for the service is served here.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder binder) {

            // The binder is expected to be a ServiceBinder; the service comes from its
            // serviceReference and may come back null, which the checks below allow for.
            audioService =
                (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Draws the seek bar, times and title from the service before the playlist is
            // reconciled.
            updateNowPlayingUi();

            // Update pause state
            if (audioService != null && serviceHasThisPlaylist() &&
                audioService.getState() ==
                AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    // Sharing the service's instance means index and mode changes made here reach
                    // the player directly. Resume position and auto-resume are reset so the player
                    // does not jump back to an old position.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update displayed list
                        PlaylistAdapter plAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over pendingAutoPlay, which would start
                // the first track; either request is cleared once served so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Re-reads the modes, since getShuffleMode and getRepeatMode can fall back on the
            // service's values.
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. Once connected, the service gets this activity's cache file, merges the
     * per-activity file into it, and then a CacheSyncTask reconciles item states with the
     * playlist.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder binder) {

            cacheService =
                (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467020_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio467020.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself stays set until onStop clears it.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Tick body for the paused-time blink: each run flips the elapsed time between visible and
     * invisible. resetTimeBlink stops the timer and forces the view visible, since a tick may have
     * left it hidden.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every second only while the service reports
     * playing, so it stops by itself after a pause or stop; updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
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
     * Only changes made by the user's touch act: the service seeks only when it holds this
     * playlist, while the elapsed label follows the thumb in every case.
     */
    private SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onProgressChanged(final SeekBar seekBar,
            final int progress, final boolean fromTouch) {

            if (fromTouch && audioService != null) {
                if (serviceHasThisPlaylist()) {
                    audioService.seekTo(progress);
                }

                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, artist A, year 1999 and no album
     * give Song (A, 1999); a remote item then appends a space and its uri. With no title the uri
     * alone is used, and the result is always passed through the listening_to format, even when
     * empty.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String desc = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts are joined, with a comma between them, so no stray
                // separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (audioItem.isRemote()) {
                    desc = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    desc = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                desc = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is granted. Without the grant, a
     * rationale dialog or the system prompt comes first and the request resumes in
     * onRequestPermissionsResult through pendingItemIndex; with it, setRingtone runs at once.
     * requestCode and itemIndex are stored first so both paths see them.
     */
    private void setSoundWithPermission(final int requestCode,
        final int itemIndex) {

        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;

        final int grant =
                ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (grant != PackageManager.PERMISSION_GRANTED) {
            boolean rationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When a rationale is due, the system prompt is shown only after the user agrees;
            // declining or cancelling clears the pending request.
            if (rationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio467020.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType
                                    );
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            // The request code is also the permission request code. onRequestPermissionsResult
            // maps it back, so the codes must stay 1 to 3.
            ActivityCompat.requestPermissions(this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode
            );
            return;
        }

        // Codes 1 to 3 are this activity's own, not RingtoneManager constants. Any other
        // value does nothing but still clears the pending request below.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex,
                    RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex,
                    RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadPlaylistIntent =
            new Intent("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.action.LOAD",
                null, this, Audio467020_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
            "Audio467020_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog fields from the item and optional stream figures. With figures, the title
     * becomes the item's title, a blank line and the current song, and the Shoutcast section lists
     * online state, listeners, peak, max and bitrate one per line, where a status of 0 reads as
     * offline. Artist, album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void updateTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that shared instance, or null,
        // counts as no metadata.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            int idFmt = streamInfo.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline;
            String onOff = getString(idFmt);
            String sTemp =
                onOff +
                    nl +
                    getString(R.string.metadata_current_listeners,
                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners,
                        streamInfo.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners,
                        streamInfo.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate,
                        streamInfo.bitrate);

            trackInfoShoutcast = sTemp;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from task callbacks. The fields are cleared at once so a later save does not carry
     * the finished fetch, and the dialog work is posted to handler so it runs on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next lookup builds a
                    // fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    updateTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0; // always start at top
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the tint colour, SHUFFLE keeps the icon and uses
     * the accent colour, and any other value falls back to the plain icon in the tint colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    // Not expected
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown playlist first, so a fresh shuffle there is what hasSameOrder
     * compares against; the service's list is shuffled on its own only when its order differs. The
     * mode is then shown, saved under PLAYLIST_MODE and announced by a toast when msg is
     * non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffle,
        String msg) {

        if (playlist != null) {
            playlist.shuffleMode = newShuffle;

            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); // ensure shuffled order is up-to-date
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // Set even when the service plays another playlist, so the mode acts on whatever the
            // player holds.
            servicePlaylist.shuffleMode = newShuffle;

            // Reshuffle the service's playlist unless it matches ours
            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean givenMatchDisplaying = playlist != null &&
                    servicePlaylist.hasSameOrder(playlist);
                if (!givenMatchDisplaying) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffle);

        // commit stores the value before returning, so the next getShuffleMode call reads the new
        // mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newShuffle.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the repeat icon in the tint colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the accent colour. Unknown values fall back to
     * the plain icon in the tint colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView loop = (ImageView) findViewById(R.id.indicator_repeat);
        if (loop != null) {
            int color = tintColor;

            switch (repeatMode) {
                case OFF:
                    color = tintColor;
                    loop.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = accentColor;
                    loop.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = accentColor;
                    loop.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    loop.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    // Not expected
                    loop.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    loop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            loop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the shown playlist, then updates the indicator and saves
     * it under REPEAT_MODE; as with shuffle, the saved value is what getRepeatMode returns
     * afterwards.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
        String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            // Sync current playlist's mode so it gets saved
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or touching outside.
     */
    private void showConfirmDialog(String msg,
        DialogInterface.OnClickListener confirmListener,
        DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The pause button appears only while this activity's playlist is playing; otherwise play
     * shows, so a service busy with another list still offers play here.
     */
    private void updateControls(boolean isPlaying) {
        final boolean showPause =
            isPlaying && serviceHasThisPlaylist();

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

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for that key.
     */
    private boolean isCachedFile(String fileKey) {
        AudioCacheService service = cacheService;
        return service != null && fileKey != null && fileKey.length() > 0 &&
            new File(service.getItemPath(fileKey)).exists();
    }

    /**
     * True for any non-null string that differs from lastErrorHtml, including every non-null
     * string while lastErrorHtml is null.
     */
    boolean isNewErrorHtml(String responseHtml) {
        return responseHtml != null && !responseHtml.equals(lastErrorHtml);
    }

    /**
     * Opens the system write-settings screen for this package after the user confirms;
     * REQUEST_CODE_WRITE_SETTINGS brings the result to onActivityResult, which resumes the stored
     * request. Declining or cancelling clears it.
     */
    private void showRingtoneOrRequest(final int requestCode,
        final int itemIndex) {

        pendingRequestType = requestCode;
        pendingItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Hands the given playlist to the service, keeping the service's current track if possible
    private void mergePlaylist(Playlist newPlaylist) {
        // If the service holds some other list that is not a version of newPlaylist, nothing is
        // handed over. When they match, the service's current track carries into newPlaylist: its
        // own index if that still points at the current item, else the item's position found by
        // identity or by uri. Example: the current item was index 3 but sits at 5 in the reloaded
        // list, so indexOf gives 5 and newPlaylist starts there.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list inherits the service's playback state before the service adopts it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String msg) {
        // Empty or null text is ignored. The single Toast is retargeted with setText, so quick
        // taps replace the message rather than queue several.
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
     * A color of -1 means no swatch: the accent comes from the toolbar theme's primary colour and
     * stays unchanged if that theme attribute is missing. The tint is the theme's secondary colour
     * for that accent, or the accent itself. Buttons and times take the accent, while the shuffle
     * and repeat indicators start in the tint until their update methods recolour them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone for the ringtone type, each failure showing its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                final AudioItem audioItem =
                    playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        String msg = getString(msgId,
                            getSoundTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, msg,
                            Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isPhoneCapable() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent srs = new Intent(this, SetRingtoneService.class);
                        srs.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
                        srs.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        srs.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(srs);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            int idsMessageFmt =
                R.string.unable_to_set_no_external_storage;

            String soundTypeName = getSoundTypeName(ringtoneType);

            String sTemp = getString(idsMessageFmt, soundTypeName);

            Toast toast = Toast.makeText(this, sTemp,
                Toast.LENGTH_LONG);

            toast.show();
        }
    }

    private void setTotalTime(String totTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totTime);
        }
    }

    /**
     * Moves the shown playlist to trackIndex, hands it to the service and sends a play intent
     * carrying the index. Nothing happens without a service or an item at that adapter position.
     * If the connection flag is down, the same intent is used to bind again, and
     * onServiceConnected refreshes the UI instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Row click also advances current track of passed-in list
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = a != null ? (AudioItem) a.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to their label strings; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int idMessage;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idMessage = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idMessage = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idMessage = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(idMessage);
    }

    /**
     * statusText is set first, so the text is remembered for onSaveInstanceState even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a playlist shell with key, modes and owner class but without fromResources, publishes
     * it through the manager's static slot, and passes the four resource array ids so the service
     * fills it and saves it to the JSON file. The refresh spinner shows until PLAYLIST_EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent expIntent =
            new Intent("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio467020_PlaylistManager.class);

        // Create from local resource arrays
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio467020/playlist_44";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio467020_PlaylistManager.setLoadedPlaylist(builder.build());

        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio467020_track_files);
        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio467020_track_titles);
        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio467020_track_descriptions);
        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio467020_track_types);

        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
            "Audio467020_playlist.json");
        expIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then restores the
     * saved scroll row. With a playlist and service at hand it serves any autoplay request, but
     * only when the service is stopped or paused on another list, so a track already playing is
     * not cut off. autoPlayTrack is consumed even when it is not played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio467020));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without any autoplay request there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Modes live in this named file, while list position lives in the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_STATE, MODE_PRIVATE);
    }

    /**
     * The saved value wins; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode gives null, which happens only without a preferences object. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A missing key reads as OFF, so this returns null only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =
                Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result =
                Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, with the playlist's state name and current index alongside.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0; // default
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The test behind most UI updates and broadcast handling: true only with a service, a shown
     * playlist and isSamePlaylist agreeing.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as phone capable; otherwise any phone type but NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Defensive if manager not found
        return telephonyManager == null || telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu exists the refresh item's action view is expanded now; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu call this again. The flag is saved, so a
     * rotation during expansion keeps the spinner.
     */
    void showRefreshAction() {
        boolean doProgress;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            doProgress = false;
        } else {
            // Menu not yet created. Call this when it is
            doProgress = true;
        }

        startProgressWhenReady = doProgress;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later shows no spinner.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up every time, since onStop drops it. With the service on this playlist
     * and a track loaded, the bar takes the duration as max and the position as progress, times
     * are formatted, the title is filled when none or no_track is shown, and polling starts if
     * playing. Otherwise every control is reset to a no-track state and the rows are redrawn.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String curTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    // A duration of -1 from the service shows as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekListener);
                updateControls(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot, and the SAVE intent names the
     * file to write.
     */
    private void savePlaylistToManager() {
        Intent saveIntent =
            new Intent("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.action.SAVE",
                null, this, Audio467020_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
            "Audio467020_playlist.json");
        Audio467020_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    // ItemClickListener override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row position, which onContextItemSelected reads back. The track info
     * entry needs an item at that position, and the ringtone entry needs a phone as well as its
     * flag.
     */
    @Override
    // ContextMenuListener override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(RINGTONE_GROUP, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_SOUND_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467020_activity_title);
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
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If writing is now allowed and a request is
     * pending, it is retried through setSoundWithPermission, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the shown playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist. Previous and next go to the service
     * only when it plays this list; otherwise they just move the shown playlist's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (serviceHasThisPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (serviceHasThisPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, while repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change announced by a toast.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        // The item id carries the playlist position set in onCreateContextMenu. -1 means the
        // item came from elsewhere, and super handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int contextGroup = item.getGroupId();
        switch (contextGroup) {
            // Showing the progress dialog is what starts the lookup: onPrepareDialog reads
            // trackInfoItem and launches the task.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // When settings can already be written, the request goes straight to the
                    // storage-permission step; otherwise the system settings screen comes first.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        showRingtoneOrRequest(1, itemId);
                    }
                }
                break;

            case NOTIFICATION_SOUND_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        showRingtoneOrRequest(2, itemId);
                    }
                }
                break;

            case ALARM_SOUND_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        showRingtoneOrRequest(3, itemId);
                    }
                }
                break;

            // Shares the row's formatted now-playing text as plain text; a missing item or
            // playlist shows a toast and no share sheet opens.
            case SHARE_GROUP:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = nowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case PLAY_AND_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Can't cache live streams
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a play intent for this row, wrapped in a PendingIntent that the
                        // cache service is given to fire with the download, with a second
                        // PendingIntent for the manager's load intent carried inside it. Each
                        // PendingIntent takes a code from RequestCodes.next(), since with flags 0
                        // an existing match would otherwise be returned with its old extras.
                        int reqId = RequestCodes.next();

                        Playlist whatPl = playlist;

                        String title = audioItem.title;
                        Intent playIntent =
                            new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (whatPl != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", whatPl.id);
                        }

                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio467020_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }

                        Intent loadIntent =
                            Audio467020_PlaylistManager.createLoadIntent(this,
                                "Audio467020_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPending =
                            PendingIntent.getService(this, reqId, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPending);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                    playPending);
                                startService(cacheIntent);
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

            // Downloads without playing; live streams and items that are not downloadable are
            // skipped.
            case DOWNLOAD_TO_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Can't cache live streams
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent =
                                new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case DELETE_FROM_CACHE_GROUP:
                // Needs a bound cache service; without one nothing is deleted.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.deleteCached(audioItem.uri);
                    }
                }
                break;

            case PLAY_TRACK_GROUP:
            case PLAY_TRACK_NOW_GROUP:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_TRACK_GROUP:
                // Pause and stop act only when the row is the current item of this playlist in the
                // service.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case STOP_TRACK_GROUP:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case RESET_PROGRESS_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The service is rewound only for this list's item and only when isCurrentIndex
                    // accepts it. Otherwise only the cached resume position is reset, and only
                    // while the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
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

            case CANCEL_DOWNLOAD_TO_CACHE_GROUP:
                // Without a bound service the request goes out as a DELETE intent for the uri;
                // with one the download is cancelled directly.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent =
                                new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons and list, restores dialog and menu state,
        // reads the autoplay extra, then chooses where the playlist comes from. Service binding
        // waits for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467020_activity_title);

        ViewStub stub =
            (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady later
            // looks up.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate(); // could return null
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)
            findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when the dialog was showing or a lookup was pending; it
            // makes the playlist load below use a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track to start once both playlist and service are ready; -1 when the extra is
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // by broadcast, while a fixed one is built from the resource arrays and shown at once.
        // When it is busy, only the refresh flags are set and the result arrives by broadcast.
        if (!Audio467020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio467020_track_types,
                    R.array.Audio467020_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is being shown, else only when older than a day
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                startPlaylistLoad(maxAgeMillis);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio467020/playlist_44";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio467020_track_files,
                    R.array.Audio467020_track_titles,
                    R.array.Audio467020_track_descriptions,
                    R.array.Audio467020_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // A saved state has already restored these flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio467020_track_types,
                        R.array.Audio467020_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio467020_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // The track info view is kept in trackInfoView for onPrepareDialog and for saving its
        // scroll offset. Cancelling the progress dialog cancels a running lookup and removes the
        // dialog so it is built fresh next time.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item goes into the toolbar when enabled and is removed otherwise. The refresh
        // item stays only for an expandable playlist, and a spinner requested before the menu
        // existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

        AdManager.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup so no callback arrives for a destroyed activity's item, drops the
        // service reference and stops the blink.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        resetTimeBlink();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // used stays false for the shuffle items and unknown ids, so super also sees them.
        boolean used = false;

        final int action = item.getItemId();
        switch (action) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                used = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text, adding the uri for a remote item;
                // without a loaded track it uses the shown playlist's current item, and finally
                // the app name. Example: now-playing text X for a remote item gives the
                // listening_to string for X, a space and the uri.
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {

                        msg = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = nowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, appId);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent temp = new Intent(Intent.ACTION_SEND);
                temp.setType("text/plain");
                temp.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(temp);

                used = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                used = true;
                break;

            default:
                break;
        }

        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row whenever the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, artist, album, year, Shoutcast and description, is shown with its
        // heading and line only when its text is non-empty.
        if (id == TRACK_INFO_DIALOG) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    t.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {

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

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the view has content
                            // height to scroll within; it is restored only when a description is
                            // present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams are looked up over the network unless their uri matches lastErrorHtml,
            // in which case the dialog opens with the item's own fields. Assets are opened from
            // the playlist folder if one is set, and other files are read by uri; each task
            // reports to a callback that calls showTrackInfo.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamTrackInfoCallback callback =
                            new StreamTrackInfoCallback(this, audioItem);
                        StreamInfoTask getInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = getInfoTask;
                        getInfoTask.execute(new String[] {audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;

                FileTrackInfoCallback callback =
                                new FileTrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask getInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = getInfoTask;

                    try {
                        String fName = audioItem.uri;

                        // Assets may be stored in the playlist's folder
                        String folderName = playlist.folder;
                        // Example: folder sounds and uri a.mp3 open sounds/a.mp3.
                        if (folderName != null && !"".equals(folderName)) {
                            fName = folderName + "/" + fName;
                        }

                        getInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fName)});
                        return;
                    } catch (IOException ioe) {
                        // An asset that cannot be opened still opens the dialog, with the item's
                        // own fields, through TrackInfoErrorRunnable.
                        ioe.printStackTrace();

                        // Unable to open asset
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                FileInfoTask getInfoTask = new FileInfoTask(callback);
                trackInfoTask = getInfoTask;
                getInfoTask.execute(new String[] {audioItem.uri});
                return;
            }

            // No item means nothing to look up, so only the progress dialog is closed.
            if (handler != null) {
                handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the current modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int curItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        curItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        curItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(curItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
        final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            // The request code here is the one passed to requestPermissions in
            // setSoundWithPermission: 1 ringtone, 2 notification, 3 alarm. Only pendingItemIndex
            // carries the track across the permission prompt, so it must still be set when this
            // runs.
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot resume an
        // old request.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is rechecked: EXPANDED status expands again, SAVED reloads
        // the file if it is older than a day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467020_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);

        // The scroll offset is read from the live view, since trackInfoScrollY otherwise holds
        // only the value from the last restore or showTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the track info dialog's scroll position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds the player with a START intent unless a bind is already pending, registers the
        // three receivers with LocalBroadcastManager and refreshes the now-playing UI.
        super.onStart();

        // Reads the player type preference on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent =
                new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rsFilter =
                new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            rsFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            rsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rsFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plFilter =
                new IntentFilter("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops view
        // references. The refresh spinner is hidden too, so it does not reappear on restart.
        super.onStop();

        if (playlistExpandable && !Audio467020_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int rgbWithGoodContrast) {
        // A swatch of -1 leaves the control bar's background alone; the contrast colour goes to
        // applyThemeColors, where -1 again means the theme colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(rgbWithGoodContrast);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity
     * is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * playlist, reapply the saved modes, merge it into the service and redraw; LOADED also saves
     * it and refreshes the now-playing UI. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service's playlist only if it is showing this one (or none)
                boolean replacePlaying = true;
                // Decided before playlist is replaced, since the test compares the service's list
                // with the old one. True when the service exists and holds no list or a version of
                // this one.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaying = false;
                }

                // Modes are read before the swap, while the fallback playlist is still the old
                // one.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPl = Audio467020_PlaylistManager.getLoadedPlaylist();
                if (loadedPl != null) {
                    playlist = loadedPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();

                    refreshModeIndicators();

                    savePlaylistToManager();

                    // audioService is non-null here because replacePlaying is true only with a
                    // service.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && serviceHasThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No usable saved playlist: it is rebuilt by expansion from the resource arrays.
            if ("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaying = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaying = false;
                }

                // Apply the modes the user may have changed while expanding
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPl = Audio467020_PlaylistManager.getLoadedPlaylist();
                if (loadedPl != null) {
                    playlist = loadedPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();

                    refreshModeIndicators();

                    // No save follows here, because the expansion request already asked the
                    // manager to save after expanding.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // SAVED needs no action; only an ERROR with a status extra is read, and only
            // ERROR_EXPANDING changes the UI. An unknown status name makes valueOf throw.
            if (!"com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.mivorio.dev180329.app893586.Audio467020.PlaylistManager.broadcast.ERROR".equals(action)) {
                String reasonStr = intent.getStringExtra(
                    "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (reasonStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(reasonStr);
                    switch (status) {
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

    // Broadcast that player has changed state
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts about a different playlist
            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String reason =
                    intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // STATE names a PlaybackState constant. Preparing shows the new title and the
                // pause button at once with the time at 0:00; Stopped resets the bar and blanks a
                // shown title; Playing redraws from the service and starts polling; Paused shows
                // play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(reason)) {
                    case Preparing:
                        // Update title right away
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updateControls(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String tkTitle =
                    intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                if (tkTitle == null || tkTitle.length() == 0) {
                    tkTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {

                    tkTitle = "";
                }

                setTrackTitle(tkTitle);

            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String errMsg =
                    intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                // The error text takes the place of the title.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    // Syncs the cache service's item states with the playlist and the files on storage
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio467020 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the activity's fields from the background thread and changes item states on
            // the cache service; the result says whether any row needs redrawing.
            Playlist pl = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            boolean cacheChanged = false; // return true if need to repaint

            if (pl != null && cache != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAllEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the player known, items are reconciled and the current track's live state
                // is written too.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean currentlyPlaying = track.isSameAs(current);

                            if (cache.containsItem(key)) {
                                CacheItem cacheItem = cache.getCacheItem(key);

                                // A pinned item stays pinned only while caching is enabled and its
                                // file exists. An unpinned DOWNLOADED item is pinned when its file
                                // exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        cache.setItemFlag(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(key, true);
                                    } else {
                                        cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item is downloaded again if it
                                // still qualifies. A PLAYING or STREAMING mark on any item that is
                                // not the current one of this playlist becomes STOPPED.
                                if (cacheAllEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Make sure it still qualifies for download
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !currentlyPlaying)) {

                                    cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; in any other state it is left as is.
                            if (samePlaylist && currentlyPlaying) {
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

                                cache.setItemStatus(key, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and download checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            if (cache.containsItem(key)) {
                                CacheItem cacheItem = cache.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        cache.setItemFlag(key, true);
                                    } else {
                                        cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or status was changed for this item.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateList) {
            // Redraws the rows only when a change was made and the task was not cancelled.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    // Receives the metadata of a live stream
    class StreamTrackInfoCallback implements StreamInfoTask.DownloadListener2 {
        final AudioItem item;
        final Audio467020 activity;

        StreamTrackInfoCallback(Audio467020 activity, AudioItem queuedItem) {
            this.activity = activity;
            item = queuedItem;
        }

        @Override
        public void onStreamInfo(final StreamInfo result) {
            // showTrackInfo posts its dialog work to handler, so this can be called from the
            // task's thread.
            activity.showTrackInfo(item, result);
        }

        // A status page that could not be read (-1) or understood (-3) becomes lastErrorHtml, so
        // isNewErrorHtml skips that stream's lookup next time.
        @Override
        public void onError(String html, int code) {
            if (code == -1 || code == -3) {
                activity.lastErrorHtml = html;
            }
        }
    }

    // Receives the metadata of a file or asset
    class FileTrackInfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audio467020 activity;

        FileTrackInfoCallback(Audio467020 activity, AudioItem queuedItem) {
            this.activity = activity;
            item = queuedItem;
        }

        // The file's tags are not shown: like a stream without figures, the dialog gets the
        // item's title and description only.
        @Override
        public void onTrackInfo(final TrackInfo result) {
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }

    // Shows what is known of a track whose asset could not be opened
    private class TrackInfoErrorRunnable implements Runnable {
        final AudioItem item;
        final Audio467020 activity;

        TrackInfoErrorRunnable(Audio467020 activity, AudioItem failedItem) {
            this.activity = activity;
            item = failedItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }

    // Closes the progress dialog when there is no track to get info for
    private class NoTrackInfoRunnable implements Runnable {
        final Audio467020 activity;

        NoTrackInfoRunnable(Audio467020 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // removeDialog rather than dismiss, so onCreateDialog builds the progress dialog anew
            // next time.
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
        }
    }
}
