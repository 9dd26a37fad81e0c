/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play, pause, previous and next buttons,
 * a seek bar with elapsed and total time, and shuffle and repeat indicators, with playback carried
 * out by a bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service state and UI updates arrive only between those two calls. The playlist is either loaded
 * or expanded by the playlist manager service, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast swaps it in and reconciles it with the service's list, or built directly from bundled
 * resource arrays in onCreate. Shuffle and repeat modes are stored in shared preferences and
 * override the playlist's own modes. Row context menus set ringtones through a chain of permission
 * steps, share a track, manage cached downloads, and open a track info dialog whose data is
 * fetched by a background task.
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

import com.mivorio.dev180329.app893586.Playlist.PlaylistExpander;

public class Audioplayer_1602258013_afd05d21ac extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog API: onCreateDialog builds the dialog once per id and
     * onPrepareDialog fills it or starts its work on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids, matched against MenuItem.getGroupId in onContextItemSelected. Groups
     * 14 and 15 fall into the same branch, which plays the row.
     */
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PLAY_AND_DOWNLOAD = 14;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Kept so the scroll position can be saved and restored from the first completely visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The row whose track info is being fetched. Task callbacks read it first and return if it is
     * null, so clearing it is how a cancelled request is ignored. It is also saved in the instance
     * state so a recreated activity can fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * True while the track info dialog is shown. It is cleared by the dialog's OK button or
     * cancel, saved across recreation, and makes onCreate load the saved playlist with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text, read from the live view when state is saved and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose status page gave error code -1 or -3. isNewHtml compares
     * against it to skip a second fetch. Declared volatile so a write from the task callback is
     * seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by the adapter. It may be the same object the service holds, after
     * onServiceConnected adopts the service's list.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * When true, the first track starts once both a service and a playlist exist. It is cleared
     * after a single attempt.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track list can be expanded by the playlist manager; it decides between loading
     * the saved JSON file and building the list from resources, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Keeps the refresh menu action; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the action view animation once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * The trackInfo strings hold the info dialog's content. They are set before showDialog, read
     * in onPrepareDialog and saved in the instance state, and an empty string hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Looked up lazily and cached; onStop and playTrackAt set it to null so the next title update
     * finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on first use and reused, so a new message replaces the text of the visible toast
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * -1 until AppInfo.getAppNameId fills it in onCreate.
     */
    private int appNameId = -1;
    /**
     * Request code 1 ringtone, 2 notification or 3 alarm, and the row index of a ringtone request
     * waiting on a permission step; -1 means nothing is pending. They survive the trip to the
     * settings screen or the permission prompt and are reset once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Starting values, replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * is ready. activeColor tints controls and inactiveColor the shuffle and repeat indicators
     * when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Gates for the context menu entries; onCreateContextMenu adds an entry and
     * onContextItemSelected acts on it only when its flag is true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share menu item is shown as an action with an icon; otherwise it is removed.
     */
    private boolean shareInActionBar = true;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Created when the activity object is built, so it posts to the main looper; task callbacks
     * use it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time, then posts itself again after 1000 ms while the
     * service reports playing, giving a one-second tick that ends on its own when playback stops.
     * refreshPlaybackUi starts the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            // Local copy, since onStop sets the seekBar field to null while a posted run may still
            // be pending.
            SeekBar localSeekBar = seekBar;
            if (localSeekBar == null) return;
            // A position of -1 from the service means no track position is available, so the time
            // text falls back to 0:00.
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                localSeekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // No track is playing
                localSeekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                localSeekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the connection is still on its way.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The visibility the blink tick applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    /**
     * Receiver fields are null while unregistered; onStart registers only when a field is null and
     * onStop clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it is true from the request on, before
     * cacheConnection delivers the service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The last text given to setTrackTitleText, kept so it can be saved and shown again after the
     * activity is recreated.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Row to play once service and playlist are ready, read from the AutoPlayTrack extra; -1 means
     * none. It is cleared after one try.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private TrackInfoLoader trackInfoLoader;
    private static boolean isFirstStart = true;
    /**
     * Completes binding to the player. It refreshes the controls, resumes the paused blink,
     * reconciles the service's playlist with this activity's, runs a pending autoplay and sets the
     * indicator icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder holds a reference to the service, and get() may return null, which is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track on this list shows a blinking elapsed time, restarted here because
            // onStop stopped the timer.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // A non-empty service list that is the same playlist is adopted, so the activity and
            // service share one object with one current index; a non-empty different list is left
            // as it is; a missing or empty list is replaced with this activity's list. Example:
            // returning to the screen while the service plays this list keeps its current track
            // instead of resetting it.
            if (playlist != null && audioService != null) {
                Playlist circulatingPlaylist = audioService.getPlaylist();
                if (circulatingPlaylist != null && circulatingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(circulatingPlaylist)) {
                        playlist = circulatingPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(circulatingPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit row from the launch intent wins over autoPlayPending. Example:
                // AutoPlayTrack 4 starts row 4 and then both requests are cleared, so a later
                // reconnect does not restart it.
                int trackToPlay = autoPlayTrack;
                if (trackToPlay >= 0) {
                    playTrackAt(trackToPlay);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // currentShuffleMode and currentRepeatMode prefer the stored preferences, so the icons
            // show the saved modes even if the service holds other ones.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Completes binding to the cache service. It picks the cache file, merges this activity's own
     * cache file into it, then starts a CacheSyncTask to reconcile cache records with the playlist
     * on a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1602258013_afd05d21ac_cache.dat");
            // The task reads the activity's playlist and services through this reference; onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1602258013_afd05d21ac.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the loader are dropped here; onStop is where
            // audioCacheService itself is set to null.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Each tick alternates the current-time view between visible and invisible. blinkVisible holds
     * the state to apply on the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Local copy, since the view field can be replaced while the timer runs.
            TextView ctv = currentTimeView;
            if (ctv != null) {
                if (blinkVisible)
                    ctv.setVisibility(View.VISIBLE);
                else
                    ctv.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. A title gets the non-empty artist, album and year
     * appended in brackets, and remote items also get their uri; with no title the uri alone is
     * used. Example: title Song, artist Band, empty album, year 1999 gives Song (Band, 1999), and
     * a remote item adds a space and its uri. The text always passes through the listening_to
     * string, so a null item gives that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioArtist = item.artist;
                String audioAlbum = item.album;
                String audioYear = item.year;

                boolean haveArtist = audioArtist != null && audioArtist.length() > 0;
                boolean haveAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean haveYear = audioYear != null && audioYear.length() > 0;

                // The bracket is added only if at least one of the three parts is present, and
                // parts are joined by a comma and space in the order artist, album, year.
                if (haveArtist || haveAlbum || haveYear) {
                    audioTitle += " (";
                    if (haveArtist) {
                        audioTitle += audioArtist;
                        if (haveAlbum) {
                            audioTitle += ", " + audioAlbum;
                        }
                        if (haveYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (haveAlbum) {
                        audioTitle += audioAlbum;
                        if (haveYear) {
                            audioTitle += ", " + audioYear;
                        }
                    } else if (haveYear) {
                        audioTitle += audioYear;
                    }
                    audioTitle += ")";
                }

                if (item.isRemote()) {
                    if (audioTitle.length() > 0)
                        audioTitle += " ";
                    audioTitle += item.uri;
                }
                titleText = audioTitle;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    titleText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Second step of the ringtone flow, after write-settings access is known. The request is
     * stored as pending first, so the rationale dialog and onRequestPermissionsResult can find it.
     * Without storage permission it either explains and asks, or asks directly, and the outcome
     * arrives in onRequestPermissionsResult under the same request code. With permission it starts
     * the service at once for code 1, 2 or 3; other codes start nothing, and in both cases the
     * pending request is cleared.
     */
    private void setRingtoneWhenPermitted(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Uses the stored pendingRequestCode, which at this
                                            // point still holds the requestCode given to this
                                            // method.
                                            ActivityCompat.requestPermissions(Audioplayer_1602258013_afd05d21ac.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Refusing clears the pending request, so a later
                                            // settings or permission result does not act on it.
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                        default:
                                            pendingRequestCode = -1;
                                            pendingPosition = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                }
                            }
                    );
                } else {
                    ActivityCompat.requestPermissions(Audioplayer_1602258013_afd05d21ac.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            } else {
                switch (requestCode) {
                    case 1:
                        startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                        break;
                }
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed in
     * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours. The reply comes as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.LOAD", null, this, Audioplayer_1602258013_afd05d21ac_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1602258013_afd05d21ac_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows info for a live stream. Task and item are cleared first, so the progress dialog's
     * cancel listener finds no task and a late callback finds no item. The dialog work is posted
     * to the handler so it runs on the main thread even when the task reports from another.
     */
    private void showTrackInfoDialog(AudioItem item, StreamInfo trackResult) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        Handler localHandler = handler;
        if (localHandler != null) {
            final AudioItem localItem = item;
            final StreamInfo localTrackResult = trackResult;
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // A null result, or the object returned by StreamInfo.empty(), shows only the
                    // item title and leaves the station section empty, which hides it.
                    if (localTrackResult == null || localTrackResult == StreamInfo.empty()) {
                        trackInfoTitle = localItem.title;
                    } else {
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song. Example: item Radio One and song News gives
                        // Radio One, a blank line, then News.
                        String sep = System.getProperty("line.separator");
                        if (localTrackResult.getSongTitle().length() > 0)
                            trackInfoTitle = localItem.title + sep + sep + localTrackResult.getSongTitle();
                        else
                            trackInfoTitle = localItem.title;
                        // The station section lists, one per line, online or offline (status
                        // non-zero means online), current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastText =
                                getString(localTrackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, localTrackResult.currentListeners, localTrackResult.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, localTrackResult.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, localTrackResult.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, localTrackResult.bitrate);
                    }

                    // Live streams have no album, artist or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = localItem.description;
                    // A new dialog starts scrolled to the top, unlike a restored one, whose offset
                    // comes from the saved state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(localItem.uri);
                }
            });
        } // if handler exists
    }

    /**
     * SEQUENTIAL resets the drawable and uses inactiveColor; SHUFFLE keeps the current drawable
     * and uses activeColor. Any other value resets and tints inactive and returns before the
     * shared tint step. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon == null)
            return;

        int updatedColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                updatedColor = inactiveColor;
                break;
            case SHUFFLE:
                updatedColor = activeColor;
                break;
            default:
                shuffleIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicatorIcon.setColorFilter(updatedColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * stores the mode and shows the message. When switching to SHUFFLE the activity's list is
     * shuffled first; the service's list is then shuffled only if hasSameOrder says its order
     * differs, so a shared or already matching list keeps the order just made and the two lists do
     * not drift apart.
     */
    private void setShuffleMode(Playlist.ShuffleMode elementalShuffleMode, String message) {
        Playlist circulatingPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = elementalShuffleMode;
            if (elementalShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            circulatingPlaylist = audioService.getPlaylist();
        if (circulatingPlaylist != null) {
            circulatingPlaylist.shuffleMode = elementalShuffleMode;
            if (elementalShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Check whether the playlists have the same order
                boolean listsEqual = false;
                if (playlist != null)
                    listsEqual = circulatingPlaylist.hasSameOrder(playlist);

                if (!listsEqual)
                    circulatingPlaylist.shuffle();
            }
        }

        updateShuffleIcon(elementalShuffleMode);

        // Save shuffle mode in preferences
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor preferencesEditor = audioPreferences.edit();
            if (preferencesEditor != null) {
                // Stored as the enum name; savedShuffleMode reads it back with valueOf, so a
                // renamed constant would fail to parse. commit writes synchronously before the
                // toast.
                preferencesEditor.putString("PLAYLIST_MODE", elementalShuffleMode.name());
                preferencesEditor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat indicator's drawable and tint: OFF shows the plain repeat icon tinted
     * inactive, ONE_TRACK the repeat-one icon tinted active, ALL_TRACKS the plain icon tinted
     * active. Nothing happens when the layout has no repeat indicator.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorFilter = 0;
        ImageView repeatIndicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon == null)
            return;
        switch (repeatMode) {
            case OFF:
                repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorFilter = activeColor;
                break;
            default:
                repeatIndicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicatorIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the icon, stores the
     * mode under REPEAT_MODE and shows the message. Either target may be missing and is then
     * skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode elementalRepeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(elementalRepeatMode);
        if (playlist != null)
            playlist.repeatMode = elementalRepeatMode;

        updateRepeatIcon(elementalRepeatMode);

        // Save repeat mode in preferences
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor preferencesEditor = audioPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", elementalRepeatMode.name());
                preferencesEditor.commit();
            }
        }

        // Display toast
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Builds an OK and Cancel dialog in which both buttons share one listener, which tells them
     * apart by the which argument. The cancel listener covers back and outside touches, which
     * reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ocl)
                .setNegativeButton(android.R.string.cancel, ocl)
                .setOnCancelListener(cl);

        // Create the dialog and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this activity's list, so another list playing in the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Determine which button to show - Play or Pause
        boolean showPause = false;
        if (isPlaying && isPlaylistActive())
            showPause = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last failing one. A null uri returns
     * false, so it is handled like a known failure and shows empty stream info.
     */
    private boolean isNewHtml(String sourceUrl) {
        return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when the app cannot yet change system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with the stored pending request; Cancel, any other button and dismissal clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single toast so repeated messages replace each other
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and leaves it cached afterwards.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Picks the control colors and applies them. A pillColor of 0xffffffff, which is also the int
     * -1 passed by onCreate, takes the primary color of the toolbar theme when one is set;
     * otherwise it keeps the previous activeColor. Any other value becomes activeColor directly.
     * inactiveColor is then the theme's secondary color derived from activeColor, or equals
     * activeColor when no toolbar theme is set. The play, pause, previous and next buttons and the
     * three text views take activeColor, and the shuffle and repeat indicators take inactiveColor.
     */
    private void applyThemeColors(int pillColor) {
        int toolbarTheme;
        if (pillColor == 0xffffffff) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                pillColor = ThemeUtils.getPrimaryColor(toolbarContext);
                activeColor = pillColor;
            }
        } else {
            activeColor = pillColor;
        }
        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Last step of the ringtone flow. It checks, in order, that external storage is mounted, that
     * a playlist exists, that the index is valid, that the item is not a live stream, and that a
     * ringtone request runs on a device with telephony. The first failing check shows a toast and
     * stops; otherwise SetRingtoneService receives the item, the playlist folder and the ringtone
     * type.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist localPlaylist = playlist;
        if (localPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (localPlaylist.isValidIndex(trackPosition))
            item = localPlaylist.getItem(trackPosition);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value; the callers here pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * Looks the view up on first use; the blink timer and stopBlinking use the same cached view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Starts playback of one row: it sets the activity list's current index, hands the list to the
     * service with resume disabled, and sends a play intent carrying TRACK_INDEX. The item comes
     * from the adapter, which shows the same list, and nothing happens if that item or the service
     * is null. Because a service object is required, the bind branch runs only when the connection
     * has been lost while the reference remains.
     */
    private void playTrackAt(int trackPosition) {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null)
            localPlaylist.setCurrentIndex(trackPosition);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = (AudioItem) playlistAdapter.getItem(trackPosition);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackPosition);

            startService(intent);

            trackTitleView = null; // makes sure track title is updated in ui
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState and later updates
     * still know it.
     */
    private void setTrackTitleText(String trackName) {
        // Used to remember what should be displayed, in case the view is temporarily destroyed
        statusText = trackName;
        // Get the text view (once) and set the status text
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            // Set the text title for the player status
            trackTitleView.setText(trackName);
        }
    }

    /**
     * Returns audio_event, built from a lowercased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the bundled track resources. A template
     * playlist carrying the key, source, current modes and owner class is handed over through the
     * manager's static setLoadedPlaylist before the intent, so the manager must read it after this
     * call. The intent passes the four resource array ids and asks for a save afterwards; the
     * reply is PLAYLIST_EXPANDED or ERROR. The refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1602258013_afd05d21ac_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.key = "Audioplayer_1602258013_afd05d21ac/playlist_23";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audioplayer_1602258013_afd05d21ac_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602258013_afd05d21ac_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602258013_afd05d21ac_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602258013_afd05d21ac_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602258013_afd05d21ac_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1602258013_afd05d21ac_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * RecyclerView keeps the same adapter. The saved scroll position is restored each time, and a
     * pending autoplay is handled once both playlist and service exist.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1602258013_afd05d21ac);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts a track only while the service is stopped, or is paused on
                // another list. The request is cleared either way, so it is tried once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * savedRepeatMode yields OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned. In practice the stored
     * mode overrides a mode loaded with a playlist.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode elementalRepeatMode = savedRepeatMode();
        if (elementalRepeatMode == null) {
            // Get the repeat mode from the playlist, if possible, otherwise get from the player,
            // if there is one. Otherwise default to OFF.
            if (playlist != null)
                elementalRepeatMode = playlist.repeatMode;
            else if (audioService != null)
                elementalRepeatMode = audioService.getRepeatMode();
            else
                elementalRepeatMode = Playlist.RepeatMode.OFF;
        }
        return elementalRepeatMode;
    }

    /**
     * Same order as currentRepeatMode: the stored value first, with SEQUENTIAL when none is
     * stored, and the playlist and service only when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode elementalShuffleMode = savedShuffleMode();
        if (elementalShuffleMode == null) {
            // Get the shuffle mode from the playlist, if possible, otherwise get from the player,
            // if there is one. Otherwise default to SEQUENTIAL.
            if (playlist != null)
                elementalShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                elementalShuffleMode = audioService.getShuffleMode();
            else
                elementalShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return elementalShuffleMode;
    }

    /**
     * Returns OFF when no value is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a current RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences myPreferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (myPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(myPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when no value is stored; a stored string that is not a ShuffleMode name
     * throws, as in savedRepeatMode.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences myPreferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (myPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(myPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when none is saved; uses the activity-private
     * preferences written by saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences myPreferences = getPreferences(Context.MODE_PRIVATE);
        if (myPreferences != null) {
            int listIndex = myPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is completely visible, for
     * example while the list is empty. It also records the playlist's player state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        SharedPreferences myPreferences = getPreferences(Context.MODE_PRIVATE);
        if (myPreferences != null) {
            SharedPreferences.Editor editor = myPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity, judged by
     * isSamePlaylist; it gates which controls drive the service and which broadcasts are handled.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions the manifest permission
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // Treat the device as a phone unless it reports no telephony
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtone files are saved to external storage, so setting one needs it mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, it only remembers to start later through progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady too, so a menu created later does not start a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service state. The seek bar is looked up again each time
     * because onStop drops it, and nothing happens without it. With no service or another list in
     * the service, the controls go to 0:00, no track and a disabled seek bar, and the adapter
     * redraws so no row shows as current.
     */
    private void refreshPlaybackUi() {
        boolean playlistActive = false;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null)
            playlistActive = isPlaylistActive();

        if (audioService == null || !playlistActive) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Update the Recycler Adapter, if necessary, to reflect that no track is playing
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)
                recyclerAdapter.notifyDataSetChanged();
            return;
        }

        // From here on the service is present and on this list.
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int trackDuration;

            // The seek bar uses the service's duration as its maximum, so progress values are
            // positions in the same unit the service reports.
            seekBar.setMax(audioService.getDuration());

            // Display current track
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitleText(audioService.getNowPlayingText());

            // Show track position
            String positionString;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                positionString = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                positionString = "0:00";
            }
            setCurrentTimeText(positionString);

            // Display the total time for the current track
            trackDuration = audioService.getDuration();
            String durationString;
            // A duration of -1 means unknown and shows 0:00.
            if (trackDuration != -1)
                durationString = TimeFormatter.format(trackDuration);
            else
                durationString = "0:00";
            setTotalTimeText(durationString);

            // Get progress update
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }

        // Installed on every refresh, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by code also calls this method and
                // must not move playback.
                if (fromUser) {
                    if (audioService != null) {
                        // Only seek the player when it is playing this playlist
                        if (isPlaylistActive())
                            audioService.seekTo(progress);

                        // The elapsed time follows the thumb even when the service is on another
                        // list and no seek is done.
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Called last, after the seek bar is set up, so the buttons match the state shown.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static setLoadedPlaylist, then asks it
     * to write the JSON file; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.SAVE", null, this, Audioplayer_1602258013_afd05d21ac_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1602258013_afd05d21ac_playlist.json");
        Audioplayer_1602258013_afd05d21ac_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes a freshly loaded list the service's list while keeping the track being played. If the
     * service's list differs from the activity's and is not the same playlist as the loaded one,
     * the service is left alone. Otherwise the current track is located in the loaded list, by the
     * service list's index when it still points at the service's current item, else by item, else
     * by uri. Example: the service plays an item at index 3, and in the loaded list that item is
     * at index 4, so indexOf returns 4 and becomes the current index.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // Locate the service's current track in the loaded list
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(audioServiceItem);
                            if (servicePlaylistIndex == -1)
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(audioServiceItem.uri);
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as
                    // loaded.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The loaded list takes the service's playback state, so rows show it as playing
                // or paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list, which then gets the loaded one directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * After the stop, the time view is forced visible so it does not stay hidden from a blink
     * phase.
     */
    private void stopBlinking() {
        // Does nothing while the current-time view has not been looked up yet, since that view is
        // also what the blink changes.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Came back from write settings screen
            if (canWriteSettings()) {
                // Launch functionality that was originally requested (and passed to request
                // permissions method as request code)
                int lastRequestCode = pendingRequestCode;
                int lastPosition = pendingPosition;
                // With access granted, the flow continues with the storage permission step for the
                // stored request; a request already cleared by Cancel stays cleared.
                if (lastRequestCode != -1 && lastPosition != -1) {
                    setRingtoneWhenPermitted(lastRequestCode, lastPosition);
                }
            } else {
                // Clear the pending request if the user did not grant the permission
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll position is saved on every pause, so returning to the screen restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks a retained-instance change; the next onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves what is needed to reopen the info dialog after recreation: the item being fetched, the
     * last failing uri, the dialog text and its scroll offset. The refresh, expandable and title
     * flags are saved as well. Keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        AudioItem item = gettingTrackInfoItem;
        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live scroll view only while the dialog is showing; otherwise
        // the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Previous and next act through the service only
     * when it is on this list; otherwise they just move the current row of the local list and
     * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        Intent intent = null;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's list to the service and plays its current row, or row
                // 0 when there is no list, so it can take over from another list the service was
                // playing.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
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
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
            switch (currentRepeatMode) {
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
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602258013_afd05d21ac_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of 0xffffffff leaves the controls background as it is; the text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != 0xffffffff) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved dialog
     * and title state, reads the autoplay request and gets a playlist. The playlist comes from the
     * manager when it is already busy or the list is expandable, otherwise directly from the
     * bundled resources. Services are not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602258013_afd05d21ac_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout instead of taking an
            // id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; later share actions reuse the id.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean resumingTrackInfo = false;
        // A restored bundle brings back the info dialog flags and text, the refresh flags and the
        // last title, so a rotation during a fetch or with the dialog open can continue.
        if (savedInstanceState != null) {
            resumingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem  = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as restoring track info, which affects the
            // load max age below.
            if (gettingTrackInfoItem != null)
                resumingTrackInfo = true; // track info was still being fetched
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
        }

        // Only an AutoPlayTrack extra of 0 or more asks for autoplay. A missing extra gives -1,
        // which means none. It is read on a fresh start only, so a recreation does not play it
        // again.
        autoPlayPending = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every onCreate, including after recreation; the -1 default means no
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Unless the playlist manager is already busy, load the saved playlist when the track list
        // can be expanded, otherwise build the playlist from the bundled tracks.
        if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start while the manager is busy, the expandable result is also used as
            // needRefresh; after recreation both flags keep their restored values.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602258013_afd05d21ac_track_types, R.array.Audioplayer_1602258013_afd05d21ac_track_files);
            // If the manager is expanding, the refresh animation resumes; PlaylistManagerReceiver
            // stops it when the expansion ends.
            if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602258013_afd05d21ac_track_types, R.array.Audioplayer_1602258013_afd05d21ac_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a saved playlist up to 24 hours old is accepted; when a track info
                // dialog is being restored, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !resumingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the list is built synchronously from the four resource arrays,
                // with the stored modes, and shown at once.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.key = "Audioplayer_1602258013_afd05d21ac/playlist_23";
                PlaylistExpander bundledExpander = playlistExpander.fromResources(this, R.array.Audioplayer_1602258013_afd05d21ac_track_files, R.array.Audioplayer_1602258013_afd05d21ac_track_titles, R.array.Audioplayer_1602258013_afd05d21ac_track_descriptions, R.array.Audioplayer_1602258013_afd05d21ac_track_types);
                bundledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                bundledExpander.shuffleMode = currentShuffleMode();
                bundledExpander.repeatMode = currentRepeatMode();
                bundledExpander.ownerClassName = getClass().getName();
                playlist = bundledExpander.build();
                updateRecyclerAdapter();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 is the same int as 0xffffffff, so applyThemeColors takes the toolbar theme's primary
        // color until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The info dialog's inflated view is kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads. The progress dialog's cancel stops the
     * task and clears the item, so a callback that still arrives returns early.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Track info dialog using a custom layout
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Show while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removing the dialog instead of only dismissing it makes the next
                            // showDialog build it afresh.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an icon action when allowed, otherwise removed.
     * The refresh item is kept only when needRefresh is set, and a refresh that started before the
     * menu existed gets its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        // Show the refresh action only when the playlist can be refreshed
        if (needRefresh) {
            // Storing the item lets start and stop of the refresh animation reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Started refresh before the menu was available
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The task is cancelled and the item cleared so no late callback shows a dialog on a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        // Make sure any pending background task is stopped
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The item id carries the playlist row, because onCreateContextMenu adds each entry with the
     * row index as its id, and the group id chooses the action. Each matched group returns true;
     * unknown groups and an id of -1 go to the superclass. Download, play, pause, stop, rewind and
     * delete act only on rows whose items exist in the current list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // For groups 1 to 3 the row index is passed as the second argument and stored in
                // pendingPosition. The request code (1 ringtone, 2 notification, 3 alarm)
                // later picks the RingtoneManager type. Without write-settings access the settings
                // screen is opened first, and the flow resumes in onActivityResult.
                case 1: // Set Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setRingtoneWhenPermitted(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2: // Set Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWhenPermitted(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3: // Set Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWhenPermitted(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            // Shares the item's text through ACTION_SEND as plain text.
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String shareText = buildNowPlayingText(item1);

                                // Falls back to the app name when the built text is empty.
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    shareText = getString(R.string.listening_to, appName);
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

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog, which runs for that showDialog call.
                case 6: // Show track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            gettingTrackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a track and plays it when done. A play intent for AudioService is
                // built with the row, player type 0, playlist id, manager key prefix and title,
                // plus a PendingIntent that reloads the playlist file. The play intent is itself
                // wrapped in a PendingIntent handed to the cache service. Live streams and items
                // that are not downloadable are skipped.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            int playRequestId = RequestCodes.next();

                            // Local copy, in case loaded playlist changes before preparation of play intent
                            Playlist loadedPlaylist = playlist;
                            String pageTitle = currentItem.title;

                            // Targets AudioService directly by its play action, since the bound
                            // service may be gone when the download finishes.
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                            if (loadedPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", loadedPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1602258013_afd05d21ac_PlaylistManager.getKeyPrefix());
                            if (pageTitle != null && !pageTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", pageTitle);
                            }

                            Intent loadIntent = Audioplayer_1602258013_afd05d21ac_PlaylistManager.createLoadIntent(this, "Audioplayer_1602258013_afd05d21ac_playlist.json");
                            // Each PendingIntent gets a fresh request code from RequestCodes. Two
                            // PendingIntents with the same code and equal intents would otherwise
                            // be treated as one.
                            PendingIntent plPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", plPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // intent with AUTOPLAY true starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay: through the bound cache service when there
                // is one, otherwise by starting it with a DOWNLOAD intent and AUTOPLAY false.
                case 12: // Queue for download
                    if (audioCacheService == null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    } else {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemId);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                audioCacheService.downloadFile(currentItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null)
                            audioCacheService.cancelDownload(currentItem.uri);
                    }
                    break;
                case CONTEXT_PLAY_AND_DOWNLOAD:
                case CONTEXT_PLAY:
                    // Same path as tapping the row.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this list and isCurrentIndex accepts
                // the index.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            // Resume is disabled before pausing or stopping.
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding the row playing in the service seeks the service to 0 and, with a
                // bound cache service, zeroes its stored progress too. For another row only the
                // stored progress is zeroed, which needs the cache service. The adapter redraws
                // only if something was reset.
                case CONTEXT_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean track_rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            track_rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            track_rewound = true;
                        }

                        if (track_rewound) {
                            // Update the Recycler Adapter to reflect that the position is now zero
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null)
                                recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file: through the bound service, or by starting it with a
                // DELETE intent.
                case CONTEXT_DELETE: // Delete from cache
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCached(currentItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Handles the options menu. The repeat items act only when a playlist exists, and the shuffle
     * items act but leave handled false, so the superclass also sees them. Share builds its text
     * from the service's now-playing text and remote uri when a track is loaded, else from the
     * current playlist item, else from the app name. Refresh saves the scroll position first so it
     * can be restored after the list is replaced.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            case R.id.share:
                String shareText = "";
                AudioService localPlayer = audioService;
                if (localPlayer != null && localPlayer.hasTrack()) {
                    String title = localPlayer.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&!title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem item1 = localPlayer.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills or starts the two dialogs. For the info dialog each section, artist, album, year,
     * station and description, shows its heading, line and text only when its string is non-empty,
     * and an empty title falls back to track_has_no_title. For the progress dialog the fetch
     * starts here, chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out, when the
                            // restored offset can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem != null) {
                    // Live streams fetch station status with StreamInfoTask unless this uri failed
                    // before, in which case empty info is shown at once without a request.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackInfoItem = trackItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(
                                    new StreamInfoTask.DownloadListener2() {
                                        @Override
                                        public void onStreamInfo(StreamInfo result) {
                                            AudioItem localPageInfo = gettingTrackInfoItem;
                                            if (localPageInfo == null) // The request must have been cancelled
                                                return;

                                            showTrackInfoDialog(localPageInfo, result);
                                        }

                                        // A status page that could not be read (-1) or understood
                                        // (-3) becomes lastBadHtml, so isNewHtml skips it next time.
                                        @Override
                                        public void onError(String html, int code) {
                                            if (code == -1 || code == -3) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    });

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.uri);
                        } else {
                            showTrackInfoDialog(trackItem, StreamInfo.empty());
                        }
                    } else {
                        // File and asset tracks read their tag data with a task that reports to
                        // the shared callback below.
                        gettingTrackInfoItem = trackItem;
                        TrackInfoCallback receiver = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                AudioItem local = gettingTrackInfoItem;
                                if (local == null) // The request must have been cancelled
                                    return;

                                final AudioItem localPageInfo = local;
                                // A null result shows an empty title, so onPrepareDialog falls
                                // back to track_has_no_title.
                                final String audioTitle = info != null ? info.title : "";

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Progress dialog removed and info fields replaced on
                                            // the main thread, then the info dialog is shown;
                                            // album, artist, year and station stay empty, so only
                                            // title and description can show.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioTitle;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = localPageInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            isNewHtml(localPageInfo.uri);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled asset tracks are opened through the asset manager. Other
                        // non-live sources are read as streams by FileInfoTask. Both report to
                        // the same receiver, which shows the dialog on the handler thread.
                        if (trackItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetInfoTask;
                            // The asset path is the item's uri, prefixed by the playlist folder
                            // when that is non-empty. Example: folder audio and uri a.mp3 open
                            // audio/a.mp3.
                            String filePath = null;
                            try {
                                filePath = trackItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                    filePath = playlistFolder + "/" + filePath;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                final AudioItem localPageInfo = trackItem;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.track_info_asset_load_failed, localPageInfo.uri);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Audioplayer_1602258013_afd05d21ac.this);
                                            builder.setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null);
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileLoadTask = new FileInfoTask(receiver);
                            trackInfoTask = fileLoadTask;
                            fileLoadTask.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String message = getString(R.string.track_has_no_identifier);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Audioplayer_1602258013_afd05d21ac.this);
                            builder.setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null);
                            builder.create().show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleIdToCheck = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleSubMenu.findItem(shuffleIdToCheck);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatIdToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        repeatIdToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatIdToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = repeatSubMenu.findItem(repeatIdToCheck);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return (handled || super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWhenPermitted. pendingPosition holds the row
     * index and is passed on as the track position. An empty grantResults array, which happens
     * when the request is interrupted, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Block of code to perform depends on the permission type
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every request code, including the default branch, so a finished or refused
        // request cannot run again.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists refresh on restart: an EXPANDED status expands again, and a SAVED
     * status loads the file if it is at most 24 hours old. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebinds the services, registers the receivers and refreshes the controls; the counterpart of
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again from the preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind request uses the START action with player type 0; playerConnection does the
        // rest once connected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheServiceBound) {
            // Binding is requested only when no earlier binding is still recorded, so onStop must
            // clear the flag for a rebind to happen.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, title, position, track and error broadcasts go to AudioServiceReceiver,
        // which ignores them unless this list is active.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver incomingReceiver = new AudioServiceReceiver();
            audioServiceReceiver = incomingReceiver;
            if (incomingReceiver != null)
                localBroadcastManager.registerReceiver(incomingReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver incomingReceiver = new SetRingtoneReceiver();
            setRingtoneReceiver = incomingReceiver;
            if (incomingReceiver != null)
                localBroadcastManager.registerReceiver(incomingReceiver, filter);
        }

        // Load, not-loaded, saved, expanded and error replies from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver incomingReceiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = incomingReceiver;
            if (incomingReceiver != null)
                localBroadcastManager.registerReceiver(incomingReceiver, filter);
        }

        // Update the display
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache task, unbinds both services, unregisters the receivers and drops the
     * cached seek bar and title views, so onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1602258013_afd05d21ac_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Cleared so the download, queue and delete actions fall back to starting the cache
            // service with intents while unbound.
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time view is left visible so a blink phase does not keep it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, with the row index as each entry's item id so
     * onContextItemSelected can find the row. Track info is added only when the row has an item,
     * and the ringtone entry only on devices with telephony. Invalid rows get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int playlistIndex) {
        Playlist loadedPlaylist = playlist;
        if (loadedPlaylist == null)
            return;

        if (loadedPlaylist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = loadedPlaylist.getItem(playlistIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies replies from the playlist manager. A loaded or expanded list replaces the activity's
     * list, takes the current modes, is reconciled with the service and shown. A loaded list is
     * then saved again, the controls refreshed and a paused blink resumed. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, because it compares the service's list with
                // the previous activity list: the service follows only when it had no list or the
                // same one.
                boolean shouldUpdateService = false;
                AudioService localPlayer = audioService;
                if (localPlayer != null) {
                    Playlist circulatingPlaylist = localPlayer.getPlaylist();
                    if (circulatingPlaylist == null || circulatingPlaylist.isSamePlaylist(playlist))
                        shouldUpdateService = true;
                }
                // Read before replacing the list, so the new list keeps the modes in effect now.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Writes the loaded list back to the JSON file.
                    savePlaylist();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the bundled resources.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = false;
                AudioService localPlayer = audioService;
                if (localPlayer != null) {
                    Playlist circulatingPlaylist = localPlayer.getPlaylist();
                    if (circulatingPlaylist == null || circulatingPlaylist.isSamePlaylist(playlist))
                        shouldUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not a list came back, so the animation also ends on an empty
                // reply.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Mirrors service broadcasts into the controls, but only while the service is on this
     * activity's list. Preparing shows the title, pause and 0:00. Playing refreshes everything.
     * Paused shows play and starts the blink. Stopped resets progress and clears a shown title.
     * Each state change also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive())
                return;


            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        // Update play and pause buttons
                        boolean audioPlaying = true;
                        // Pause is shown already while preparing, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(audioPlaying);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // Update the play/pause buttons and seek bar & text
                        refreshPlaybackUi();
                        // Set again after the refresh, since refreshPlaybackUi takes the playing
                        // flag from the service, which may not report playing yet.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    case Paused:
                        // Update play and pause buttons
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared only if a real title was shown; the no-track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;
                }

                // Update the Recycler Adapter to reflect the new playback state
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar follows seeks reported by the service; a missing extra gives 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // While stopped, a new text is replaced by an empty string if a title is already
                // shown, so a stopped player does not show a fresh title; empty or missing text
                // shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Reconciles cache records with files and playback state on a background thread after the
     * cache service binds. For each row with a cache record it drops the flag of a pinned item
     * whose file is gone, sets the flag of a downloaded item whose file exists or resets it to
     * NONE, resumes queued downloads when auto-download is on, and marks the row playing in the
     * service as STREAMING, PLAYING or PAUSED. It returns whether any record changed, and
     * onPostExecute then redraws.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1602258013_afd05d21ac activity;

        @Override
        protected Object doInBackground(Object[] objArr) {
            Audioplayer_1602258013_afd05d21ac actionBarActivity = activity;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cacheService = actionBarActivity.audioCacheService;
            Boolean updateView = false;
            if (actionBarActivity.playlist != null && cacheService != null) {
                // With the cache disabled fileExists stays false, so downloaded items are reset to
                // NONE and pinned ones lose their flag.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuing = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem;
                boolean fileExists;
                AudioService localPlayer = actionBarActivity.audioService;
                if (localPlayer != null) {
                    boolean samePlaylist = actionBarActivity.playlist.isSamePlaylist(actionBarActivity.audioService.getPlaylist());
                    // The current item counts only when the service plays this list; otherwise a
                    // placeholder from AudioItem.empty() is used, and the row updates below also
                    // require samePlaylist.
                    AudioItem currentItem = samePlaylist ? actionBarActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = actionBarActivity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation is checked before each row; onStop cancels the task, and
                        // the changes made so far are returned.
                        if (!isCancelled()) {
                            AudioItem audioItem = actionBarActivity.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                boolean isCurrent = audioItem.isSameAs(currentItem);
                                if (cacheService.containsItem(uri)) {
                                    cacheItem = cacheService.getCacheItem(uri);
                                    if (cacheItem.pinned) {
                                        if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            fileExists = new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        else
                                            fileExists = false;
                                        if (!fileExists) {
                                            cacheService.setItemFlag(uri, false);
                                            updateView = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            fileExists = new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        else
                                            fileExists = false;
                                        if (fileExists)
                                            cacheService.setItemFlag(uri, true);
                                        else
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        updateView = true;
                                    }
                                    CacheItem.CacheState downloadState = cacheItem.state;
                                    // Queued downloads resume only with auto-download enabled, and
                                    // only for downloadable items that are not live streams.
                                    if (queuing && downloadState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                            cacheService.downloadFile(audioItem.uri);
                                    } else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
                                        // A record left as PLAYING or STREAMING for a row that is
                                        // not the one now playing in the service becomes STOPPED.
                                        if (!samePlaylist || !isCurrent) {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updateView = true;
                                        }
                                    }
                                }
                                if (samePlaylist && isCurrent) {
                                    if (actionBarActivity.audioService.isPlaying()) {
                                        if (actionBarActivity.audioService.isStreaming())
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        else
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateView = true;
                                    } else if (actionBarActivity.audioService.isPaused()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updateView = true;
                                    }
                                }
                            }
                        } else {
                            return updateView;
                        }
                    }
                } else {
                    // Without a player only the file checks run; queued downloads and playback
                    // states are left as they are.
                    int playlistSize = actionBarActivity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = actionBarActivity.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                if (cacheService.containsItem(uri)) {
                                    cacheItem = cacheService.getCacheItem(uri);
                                    if (cacheItem.pinned) {
                                        if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            fileExists = new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        else
                                            fileExists = false;
                                        if (!fileExists) {
                                            cacheService.setItemFlag(uri, false);
                                            updateView = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            fileExists = new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        else
                                            fileExists = false;
                                        if (fileExists)
                                            cacheService.setItemFlag(uri, true);
                                        else
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        updateView = true;
                                    }
                                }
                            }
                        } else {
                            return updateView;
                        }
                    }
                }
            } else if (actionBarActivity.playlist != null) {
                AudioCacheService localAudioCacheService = actionBarActivity.audioCacheService;
            }
            return updateView;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread; the redraw is skipped when nothing changed or the task was
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

}
