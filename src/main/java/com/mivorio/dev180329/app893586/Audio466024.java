/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and runs playback through a bound AudioService and cache bookkeeping through a bound
 * AudioCacheService. The playlist either comes from Audio466024_PlaylistManager, which is driven
 * by LOAD, EXPAND and SAVE intents and answers with local broadcasts that PlaylistManagerReceiver
 * handles, or is built at once from resource arrays in onCreate. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. Service broadcasts and a once-a-second
 * runnable keep the seek bar, times and title current, but only while serviceHasThisPlaylist
 * holds. Long-pressing a row opens a context menu for a track info dialog, sharing, cache actions
 * and setting a track as a ringtone, notification or alarm sound, which may first need the
 * write-settings screen and a storage permission.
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
 * Acts as the click listener for the transport and indicator buttons and as both PlaylistAdapter
 * listeners, so row taps arrive in onItemClick and row long-presses in onCreateContextMenu.
 */
public class Audio466024 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These fields hold the text shown by the track info dialog. They are filled by the metadata
     * callback in onPrepareDialog or by setStreamTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate, so the dialog can be rebuilt after a rotation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it
     * live from the view, and onPrepareDialog scrolls back to it once the description is set. A
     * new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Holds the toolbar swatch colour from onToolbarSwatchReady. It is used only as the background
     * of the music controls bar and is changed only when a real swatch (not -1) arrives.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is open. Its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only when it is set. It is saved across recreation so the
     * reopened dialog gets its contents again.
     */
    boolean showingTrackInfo;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshList or onServiceConnected, whichever first has both a playlist and a service, plays
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The sound type (one of the request codes below) and the track index that wait on the
     * write-settings screen or the storage permission. Both are -1 when nothing is pending, and
     * every outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These request codes also select the sound type. requestRingtoneAndSet and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult matches.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, and every entry's
     * item id is the playlist index of the long-pressed row. onCreateContextMenu adds entries for
     * the track info, ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALWAYS = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private TrackInfoLoader serviceSyncer;

    ///////////////////////////////////////////////////////////////////////////////////////
    private TextView currentTimeView;
    /**
     * These views are looked up lazily by their setters and cached here. onStop nulls
     * trackTitleView (and progressBar), so the next use finds them again in the current layout.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO starts the metadata lookup in
     * onPrepareDialog, and a finished lookup removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog so that
     * onPrepareDialog can read it, and it is cleared once the lookup ends or is cancelled. It is
     * saved as a Parcelable, and a restored non-null value makes onCreate ask for the playlist
     * with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. Cancelling the progress dialog cancels it, and so does onDestroy,
     * so its callback does not fire into a finished dialog flow.
     */
    MetadataTask trackInfoTask;

    /**
     * Holds the html passed to the stream listener's onError for codes -1 and -3. isNewBadHtml
     * compares a stream URL with it, and an equal URL skips the stream lookup. It is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether to overwrite or blank the title. It is saved across recreation.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingConfig;
    /**
     * When true, refreshList and onServiceConnected play track 0, provided nothing from this
     * playlist is playing, and then clear it. onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    int appNameId = -1;
    /**
     * Tint colours, overwritten by applyThemeColors. activeColor tints the transport buttons, the
     * texts and any enabled indicator, and inactiveColor tints the shuffle and repeat indicators
     * when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested keeps onStart (and playTrack) from issuing a second bind while one is pending.
     * serviceBound becomes true in onServiceConnected, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the old service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * The activity's own playlist. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's instance when onServiceConnected finds the same playlist
     * there.
     */
    private Playlist playlist;
    /**
     * Feature switches that decide which context menu entries onCreateContextMenu adds and which
     * selections onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the action bar, and when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * Flipped by each blinker tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the main thread. It is used to run dialog changes
     * after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The track list and its linear layout manager, which saveListPosition and restoreListPosition
     * use to keep the scroll position in the activity's preferences.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These receivers are null whenever they are not registered. onStart creates and registers
     * each one that is null, and onStop unregisters and nulls it, so a start/stop pair never
     * registers one twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the options menu keeps the refresh action. It is true when the playlist comes from
     * the expanding manager.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshButton ran before the menu item existed. onCreateOptionsMenu then
     * expands the action view, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Null when the menu has not been created yet or the refresh action was removed, and
     * showRefreshButton and hideRefreshButton check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need expanding by the playlist manager. onStart and onStop
     * then load and save the playlist through it instead of building it locally.
     */
    private boolean playlistExpandable;
    /**
     * The running cache reconciliation started by cacheConnection. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean initialState = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick of the blinker flips the current-time view. The blinker starts when
            // playback pauses, and stopBlinking stops it and forces the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar progressBar;
    /**
     * Polls the service for the playback position and shows it on the seek bar and in the time
     * text. It posts itself again 1000 ms later only while the service is playing, so a pause or
     * stop ends the polling after one more run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the text shows
                    // "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and then edits it. The share item is pinned with its icon or removed,
        // depending on shareInActionBar. The refresh item is kept only for expandable playlists,
        // and if an expansion started before this ran, the deferred progress view is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        // The refresh item reference must be taken here, since showRefreshButton and
        // hideRefreshButton can only work on it after the menu exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display and checks the radio entry that matches the current modes.
        // getShuffleMode and getRepeatMode read the preferences first, so the menu reflects the
        // last saved choice.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleGroup = shuffleParent.getSubMenu();
            if (shuffleGroup != null) {
                int shuffleItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleGroup.findItem(shuffleItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatGroup = repeatParent.getSubMenu();
            if (repeatGroup != null) {
                int repeatItemId;

                // An unknown repeat mode falls back to checking the "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatGroup.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the item still goes to super. It stays false for the shuffle
        // entries, so super.onOptionsItemSelected also sees those.
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.share:
                String msg = "";
                // The share text prefers what the service is playing: the listening_to string
                // around the now-playing text (unless it is empty or the no_track string), plus
                // the stream URI for remote items. For example, a now-playing text "Song A" on a
                // remote item gives listening_to("Song A") followed by a space and the item's URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += streamItem.uri;
                    }
                } else {
                    // With nothing in the service, the playlist's current item is described
                    // instead. The share falls back to listening_to with the app name when the
                    // text is still empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        msg = describeItem(item2);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            // The list position is saved first because expanding replaces the playlist and
            // refreshList then restores the position from the preferences. The expansion runs in
            // the manager and its result arrives as a broadcast.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stopping goes through an intent with the service's own stop action rather than a
            // direct call, so the service handles it the same way as its other commands.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Each repeat entry acts only when a playlist is loaded. Otherwise handled stays false
            // and super receives the item.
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be a different instance, then updates the indicator, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String playlistNowMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        // When the service holds a playlist with the same order as the freshly shuffled one here,
        // the service's playlist is not shuffled again, which keeps both orders in step. Otherwise
        // it is shuffled on its own.
        if (current != null) {
            boolean needShuffleCurrent = true;
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (current.hasSameOrder(playlist)) {
                        needShuffleCurrent = false;
                    }
                }
                if (needShuffleCurrent) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under "PLAYLIST_MODE" with commit, which writes
                // synchronously, so loadShuffleMode sees it at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (playlistNowMsg != null && playlistNowMsg.length() > 0) {
            showToast(playlistNowMsg);
        }
    }

    /**
     * Sets the service first, then the local playlist, the indicator and the "REPEAT_MODE"
     * preference, which getRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistNowMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (playlistNowMsg != null && playlistNowMsg.length() > 0) {
            showToast(playlistNowMsg);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog runs before every showing and fills or starts each one.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stays up while the metadata task runs.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task and clears the lookup state. removeDialog discards the
                // dialog so the next request builds it again, and the lookup starts in
                // onPrepareDialog on each showing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is marked as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // An empty or null title shows the track_has_no_title string instead.
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(title);
            }

            // Artist, album, year, trackInfoShoutcast and description all follow one rule. When
            // the value is non-empty, its heading, divider line and text are shown. Otherwise all
            // three are set to GONE so no empty section remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String artist = trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            String album = trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(album);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            String year = trackInfoYear;
            if (year != null && year.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(year);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(shoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            String description = trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description text has been laid
                    // out, which lets trackInfoScrollY be reached when restoring after a rotation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams ask StreamInfoTask for stream details. Other items read tag metadata
            // from an asset file descriptor or from the item's URI. Every success path clears the
            // lookup state, removes the progress dialog and shows DIALOG_TRACK_INFO.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        // onStreamInfo goes through showTrackInfo, which posts its dialog work to
                        // the handler.
                        StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastBadHtml, so isNewBadHtml skips that stream's lookup next time.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // When the URL matches lastBadHtml the lookup is skipped, and the dialog
                        // shows only the item title and description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // The title comes from the tags when it is non-empty, otherwise from
                            // the item. With no info at all, album, artist and year become empty
                            // strings, and those sections are hidden.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors for AssetInfoTask. The path is
                    // prefixed with the playlist folder when one is set, so folder "music" and URI
                    // "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask currentAssetInfoTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = currentAssetInfoTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            currentAssetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items pass their URI straight to FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(metadataListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, for example when the progress dialog is shown again
                // without one, the dialog is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The inflated track info view from onCreateDialog, read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler so it runs on
     * the main thread. The posted code removes the progress dialog, fills the fields, resets the
     * scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the title gets the current song
     * appended and trackInfoShoutcast gets a multi-line block. Without it, only the item title and
     * description remain. Artist, album and year are always empty for streams.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // The check against StreamInfo.empty() is by reference, so only that instance, as passed
        // by the skipped-lookup path, counts as having no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title goes below a blank line. For example, item title "Radio X" and song
            // "Track Y" give "Radio X", an empty line, then "Track Y". An empty song title leaves
            // just the item title.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // One line each for the online or offline status (any status other than 0 counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate. The lines are joined with the system line separator.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466024_activity_title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are refreshed on restart. An EXPANDED status expands the
        // resources again, and SAVED reloads the saved file with a maximum age of 86400000 ms, one
        // day. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio466024_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads back, including "LastBad7Html"
        // and "StartProgressWhenActionReady".
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view now, because only the view knows where the
        // user scrolled since the dialog was filled.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved even when no dialog is open, so a restored dialog or lookup
        // finds them.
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed on each start.
        playerType = (PodcastPreferences.getPlayerType(this));

        // Binding with BIND_AUTO_CREATE creates the service if needed. The connection arrives
        // later in onServiceConnected, and bindRequested keeps a second onStart from binding again
        // in the meantime.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, Audio466024.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // bindService returns whether a bind was started, so a failed bind leaves cacheBound
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The service reports its playback state, position, now-playing text, track changes and
        // errors through local broadcasts. AudioServiceReceiver turns them into UI updates.
        if (audioServiceReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            // Each receiver filter adds the default category alongside its actions.
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioStateFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            updateFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, updateFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Runs before the service connection normally arrives, so it usually shows the no-track
        // state first. onServiceConnected calls it again once the service is known.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so a running
        // operation is not overlapped.
        if (playlistExpandable && !Audio466024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the task's loops stop at their next isCancelled check, and makes
        // onPostExecute skip the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService does not call onServiceDisconnected, so the flags are reset here. That
        // lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        // audioCacheService is nulled on unbind so context menu actions fall back to intents while
        // the cache service is not bound.
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // The cached views are dropped so the next lookups find them again, for example after a
        // new layout.
        trackTitleView = null;
        progressBar = null;
        // Collapses any refresh progress view. The blinker is stopped and the time text forced
        // visible, so the activity does not come back with the text hidden.
        hideRefreshButton();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The list position is stored on every pause, so restoreListPosition returns to it when
        // the list is rebuilt.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every service broadcast unless the service holds this activity's playlist, so another
     * playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!serviceHasThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws if the STATE extra is missing or names no
                // PlaybackState, so the service must always send a valid state name.
                String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button and resets progress to 0:00 before the new
                    // track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // When stopped, the title is blanked unless it already shows the no_track
                    // string, which stays in place.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole player UI, which also restarts the position
                    // polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the adapter can show the new
                // state on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                String nowPlaying;
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        } else {
                            nowPlaying = nowPlayingText;
                        }
                    } else {
                        nowPlaying = nowPlayingText;
                    }
                } else {
                    nowPlaying = nowPlayingText;
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                // Unused.
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the track title, and statusText keeps the message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the saved repeat and shuffle modes and is synced to the service. NOT_LOADED falls
     * back to expanding the resources. An expansion error only hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the one being replaced. A service with no playlist also counts as
                // current.
                boolean isCurrentService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist gets the repeat and shuffle modes from the preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist current = Audio466024_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before refreshList so the service's current track is selected in the
                    // new playlist before the list redraws.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager so the modes just
                    // applied are stored with it.
                    savePlaylist();

                    // If the service was free or held the previous version, it is given the new
                    // instance with its resume position reset.
                    if (isCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // A paused track of this playlist restarts the blinking time text that
                    // updatePlayerUi may have just stopped.
                    if (audioService != null && serviceHasThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same as the LOADED case, except no save follows, because expandPlaylist asks
                // the manager to save after expanding.
                boolean isCurrentService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The expanded playlist gets the repeat and shuffle modes from the preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio466024_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress view is hidden whether or not an expanded playlist was
                // available.
                hideRefreshButton();
            } else if ("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on a name that is not a PlaylistStatus, so the
                // STATUS extra must carry a valid name when present.
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds a version of the same playlist, the track the service is on
        // is found in the new playlist and made current, and the service's playback state is
        // copied over. Then the new playlist is handed to the service. If the service holds an
        // unrelated playlist, it keeps it and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentAudioServicePlaylist = audioService.getPlaylist();
            if (currentAudioServicePlaylist != null) {
                Playlist.prepare();
                // The check is against the playlist field, which the receivers have just set to
                // newPlaylist before calling.
                if (!currentAudioServicePlaylist.isEqualTo(playlist)) {
                    if (!currentAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item the service is
                    // actually on. Otherwise the item is searched in the new playlist, first as an
                    // item and then by URI. For example, index -1 with a current item whose URI
                    // sits at position 5 of the new playlist selects 5.
                    int audioItemIndex = currentAudioServicePlaylist.getCurrentIndex();
                    if (audioItemIndex == -1 || !AudioItem.areSame(currentAudioServicePlaylist.getItem(audioItemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            audioItemIndex = newPlaylist.indexOf(item);
                            if (audioItemIndex == -1) {
                                // Try to find it by URI.
                                audioItemIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            audioItemIndex = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when the track is gone, leaves
                    // the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(audioItemIndex)) {
                        newPlaylist.setCurrentIndex(audioItemIndex);
                    }
                }
                // The new playlist takes the service's playback state so that it matches what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed as the
     * allowed age, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.LOAD", null, this, Audio466024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466024_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.SAVE", null, this, Audio466024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466024_playlist.json");
        // The playlist to save travels through the manager's static current playlist, so it is set
        // before the intent starts the manager.
        Audio466024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell carrying the key, modes and owner class, stores it as the manager's
     * current playlist and sends the resource array ids for the manager to fill it from. The
     * result returns as PLAYLIST_EXPANDED, and the refresh progress view shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466024_PlaylistManager.class);
        Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
        expander.key = "Audio466024/playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio466024_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466024_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466024_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466024_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466024_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466024_playlist.json");
        // With this extra the manager saves the result, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Shows the playlist and then runs any pending autoplay. Autoplay starts only when the service
     * is stopped, or paused on a different playlist, so it never interrupts this playlist's own
     * playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps the same adapter object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466024));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list position is restored after the data is set, so the stored row index applies to
        // the new items.
        restoreListPosition();

        // Autoplay needs both a playlist and a service. Without the service it waits for
        // onServiceConnected, which runs the same checks.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it plays
                // at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentAudioServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. This is separate from
     * getPreferences, the activity's own file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default of 0 scrolls to the top when no position was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's player state and current
     * index, in the activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example with an empty list, so position 0 is
        // stored.
        int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == -1) {
            firstItemIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItemIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Negative indexes, which the adapter can report for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }


    /**
     * Makes the index current, hands the playlist to the service and starts the PLAY action with
     * that index. Nothing is sent when the adapter has no item at the index, although the
     * playlist's current index has already changed by then.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Auto-resume is turned off and the resume position reset, so the service starts
                // the chosen track from the beginning.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(), null, Audio466024.this, audioService.getClass());
                i.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                startService(i);

                // The title view is dropped so the next setTrackTitle finds it again.
                trackTitleView = null;
                // If the service is not bound yet, the same PLAY intent is used to bind, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, and its title heads the
                // menu.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row index, so super handles it.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(item.getItemId());
                    if (streamItem != null) {
                        // gettingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        gettingTrackItem = streamItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    int index = item.getItemId();
                    // Setting a system sound takes two steps. When write-settings access is
                    // missing, the user is sent to that screen first, and onActivityResult
                    // continues with the storage permission step. Notification and alarm below
                    // follow the same path.
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    int index = item.getItemId();
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    int index = item.getItemId();
                    if (canWriteSettings()) {
                        requestRingtoneAndSet(PERMISSION_REQUEST_CODE_SET_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_SET_ALARM, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        int index = item.getItemId();
                        AudioItem streamItem = playlist.getItem(index);
                        if (streamItem != null) {
                            String msg = describeItem(streamItem);
                            // describeItem wraps its text in listening_to. An empty result falls
                            // back to the app name, the same as the options menu share.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
            }

            // Only non-live downloadable items qualify. A PLAY intent for this index is wrapped in
            // a PendingIntent and handed to the cache service, either directly or through a
            // DOWNLOAD intent with the AUTOPLAY extras.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    int index = item.getItemId();
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next, so
                        // it is not matched with an earlier PendingIntent that has an equal
                        // intent.
                        int pendingIntentId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = streamItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The PLAY intent carries the playlist id, the manager key prefix, the
                        // title when non-empty, and a PendingIntent for the manager's load intent.
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio466024_PlaylistManager.getKeyPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio466024_PlaylistManager.createLoadIntent(this, "Audio466024_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is started as an intent on the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(streamItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", streamItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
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

            // Downloads only non-live downloadable items. The direct call and the intent fallback
            // both ask for no autoplay.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    int index = item.getItemId();
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(streamItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", streamItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service and has no intent fallback.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    int index = item.getItemId();
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        audioCacheService.cancelDownload(streamItem.uri);
                    }
                }
                break;
            }

            // Both play groups simply play the chosen row.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_ALWAYS: {
                playTrack(item.getItemId());
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE: {
                int index = item.getItemId();
                // Pause acts only when the row is the current track of this playlist in the
                // service, so the wrong track cannot be paused.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP: {
                int index = item.getItemId();
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            // For the current track, playback seeks to 0 and its stored progress in the cache is
            // reset. For any other row, only the stored progress is reset, and that needs the
            // cache service. The rows are redrawn when something changed.
            case CONTEXT_MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    int index = item.getItemId();
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached copy, directly or through a DELETE intent on the application
            // context.
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    int index = item.getItemId();
                    AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(streamItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", streamItem.uri);
                            startService(intent);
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

    ///////////////////////////////////////////////////////////////////////////////////////

    private void requestRingtoneAndSet(final int requestCode, final int trackIndex) {
        // The pending request is stored first so the dialog, permission and settings callbacks
        // know which sound and track to finish. Without the storage permission, the user either
        // sees a rationale dialog whose OK asks for it, or is asked directly. The grant arrives in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with pendingRequestCode. Because showConfirmDialog
                // passes this same listener to the Cancel button, Cancel arrives here too and
                // takes the default branch, which clears the pending request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio466024.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, the request code picks the sound type, the
            // sound is set now and the pending request is cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system-settings changes and opens the system write-settings screen
     * for this package. The return is handled by onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE, and declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted. The access is checked directly, and when granted the
        // pending sound request continues with the storage permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case sets the sound for pendingTrackIndex only when the first result is a grant.
        // Unknown codes go to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including unknown
        // codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below Android 6.0 (M) write-settings access is assumed. From M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager
     * leaves the answer true.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, and false for a null URL, which also
     * skips the stream lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service, a non-empty file name and the file at the cache's item
     * path all exist.
     */
    private boolean cachedFileExists(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getItemPath(fileName)).exists();
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so read-only or removed storage
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Other types throw, and
     * setTrackAsSound passes only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index has no item, the item
     * is a live stream, or a ringtone is asked for on a device without telephony. Otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int selectedTrack, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(selectedTrack)) {
                item = playlist.getItem(selectedTrack);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony. Notification and alarm sounds go ahead
                // without it.
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created on first use and then only
     * has its text replaced.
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
     * Formats "title (album, artist, year)", leaving out the parts that are missing and appending
     * the URI for remote items. Without a title, the URI is used alone. The text is always wrapped
     * in listening_to. For example, title "A", no album, artist "B" and year "1999" give "A (B,
     * 1999)".
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // present, so a bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    msg = title + " (";
                    if (haveAlbum) {
                        msg += album;
                        if (haveArtist) {
                            msg += ", " + artist;
                        }
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveArtist) {
                        msg += artist;
                        if (haveYear) {
                            msg += ", " + year;
                        }
                    } else if (haveYear) {
                        msg += year;
                    }
                    msg += ")";
                } else {
                    msg = title;
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the blinker only when the time view is known, and forces that view visible so it does
     * not stay hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so later comparisons still see
     * the intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view on first use and ignores the text when the layout has none.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The pause button shows only when asked and the service holds this playlist. Otherwise the
     * play button shows. The two are always in opposite states.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it defers through
     * startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu creation does not show the progress view
     * again.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both buttons get the same click listener, which tells them apart through the which argument.
     * Cancel goes to the listener's default branch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOkClickListener)
            .setNegativeButton(android.R.string.cancel, onOkClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();

    }

    /**
     * Gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, and then gets a playlist in one of
        // three ways: asking the manager to load it, building it at once from the resource arrays,
        // or waiting for a manager operation already running. The result of the manager routes
        // arrives through the receiver registered in onStart.
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466024_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedLayout = musicControlsStub.inflate();
            if (inflatedLayout == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        ///////////////////////////////////////////////////////////////////////////////

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row container's size does not depend on the adapter contents, so it is marked fixed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // These values are the ones onSaveInstanceState wrote. A restored status text is shown
        // again at once.
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");

            // A restored lookup item marks a lookup that was in progress. The progress dialog that
            // Android restores then runs onPrepareDialog with it again.
            gettingTrackItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent can ask for a track to play through "AutoPlayTrack", and -1 means
        // none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is neither loading nor expanding, this activity decides how to get the
        // playlist. Otherwise it waits for the running operation's broadcast.
        if (!Audio466024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio466024_track_types, R.array.Audio466024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track info dialog or lookup was active, and 86400000
                // ms (one day) otherwise.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved modes, and shown without the manager.
                Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
                expander.key = "Audio466024/playlist_41";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio466024_track_files, R.array.Audio466024_track_titles, R.array.Audio466024_track_descriptions, R.array.Audio466024_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The expandable flags are computed only on a fresh start, because after recreation
            // they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio466024_track_types, R.array.Audio466024_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress view, deferred until the menu exists.
            if (Audio466024_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout here, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no title colour is known yet, so applyThemeColors takes the toolbar theme's
        // primary colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Checked with the shared static helper against "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch, in which case the controls keep their background and only the tints
        // are reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Picks the active colour from the title colour, or from the toolbar theme when passed -1. It
     * derives the inactive colour from the active one and tints the controls and texts. If no
     * toolbar theme resolves, both colours keep their earlier values or become equal.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = titleTextColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // secondary colour when the theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive colour. updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout once the deferred ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        // Handles the transport and indicator buttons by view id and ignores a null view.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the playlist to the service and starts the PLAY action with the current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, Audio466024.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, Audio466024.this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Audio466024.this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist. Otherwise they only
            // move the local selection and redraw the list, without starting playback.
            if (serviceHasThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, Audio466024.this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (serviceHasThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, Audio466024.this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast that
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

    /**
     * A missing entry gives OFF. valueOf throws when the stored string is not a RepeatMode name,
     * so only enum names may be written under "REPEAT_MODE".
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The preferences come first. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which needs getPrefs to return null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon
     * in the active colour, and ALL_TRACKS shows the plain icon in the active colour, so OFF and
     * ALL_TRACKS differ by colour alone.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, com.mivorio.dev180329.app893586.R.attr.colorPrimary);
                imageView.setColorFilter(primaryColor);
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A missing entry gives SEQUENTIAL. As with the repeat mode, valueOf throws on a stored string
     * that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The same fallback order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive colour. SHUFFLE keeps the current drawable
     * and only changes the tint to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True whenever the service holds this activity's playlist, whether or not playback is
     * running.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerUi() {
        // The seek bar is found again on every call, and onStop nulls it. Without a seek bar in
        // the layout, nothing is updated.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }
        // When the service does not hold this playlist, the controls are reset to the no-track
        // state and the seek bar is disabled, so it cannot seek another playlist's track.
        if (audioService == null || !serviceHasThisPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            progressBar.setEnabled(true);
            // The seek bar's maximum is the track duration, so positions and durations share one
            // unit. A duration of -1 shows "0:00" as the total.
            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when none has been shown yet or it
                // reads no_track, so error text and blank titles set by the receiver are kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                String currentTimeText;
                if (position != -1) {
                    progressBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    progressBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                String totalTimeText;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);

                // Polling starts only while playing. The runnable then repeats every 1000 ms on
                // its own and stops once playback stops.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                progressBar.setProgress(0);
            }

            // Only user drags seek, and only while the service still holds this playlist. The time
            // text follows the drag in either case.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        String currentTimeText;
                        if (serviceHasThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        currentTimeText = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTimeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The play and pause buttons follow the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Reconciles the cache service's per-item records with the files on disk and with the
     * service's playback, off the main thread. It reads the activity's fields from the worker
     * thread. The activity field must be set before execute, and onPostExecute redraws the rows on
     * the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio466024 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedUi = false;
            // Without a playlist or a bound cache service, nothing is changed and the result is
            // false.
            AudioCacheService cache = activity.audioCacheService;
            if (activity.playlist != null && cache != null) {
                // download reflects whether caching is enabled, and playAndCache whether
                // auto-download is enabled. Both are read once per run.
                boolean download = CacheSettings.isCacheEnabled();
                boolean playAndCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentAudioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() is compared instead of a
                    // current item, and the playback marking at the end of the loop is skipped
                    // because isCurrentAudioServicePlaylist is false.
                    AudioItem audioServiceItem = (isCurrentAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentServiceTrack = item.isSameAs(audioServiceItem);
                        // A pinned item has its flag cleared when caching is off or its file is
                        // gone. A DOWNLOADED item gets the flag when caching is on and the file
                        // exists, and otherwise goes back to NONE. Either DOWNLOADED outcome
                        // counts as a UI change.
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!(download && activity.cachedFileExists(cache, cacheItem.fileName))) {
                                    cache.setItemFlag(uri, false);
                                    changedUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (download && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedUi = true;
                            }

                            // With auto-download on, QUEUED items that are downloadable and not
                            // live start downloading. An item left PLAYING or STREAMING is set to
                            // STOPPED unless it is the service's current track of this playlist.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (playAndCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrentAudioServicePlaylist || !isCurrentServiceTrack) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedUi = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused. A stopped service leaves its record as it is.
                        if (isCurrentAudioServicePlaylist && isCurrentServiceTrack) {
                            AudioCacheService cacheService = null;
                            CacheItem.CacheState cacheState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = cache;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = cache;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService = cache;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheService != null) {
                                cacheService.setItemStatus(uri, cacheState);
                                changedUi = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and download reconciliation runs, and
                    // items in any other state are skipped without counting as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (download && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (download && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changedUi = true;
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute, which unboxes it.
            return changedUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw, because onStop cancels it while the activity is
            // going away.
            if (!isCancelled()) {
                Boolean changedUi = (Boolean) result;
                if (changedUi) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and the UI is refreshed as
            // soon as the service is known.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && serviceHasThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // without auto-resume. If it already holds the same playlist, the activity adopts
                // the service's instance, so index and order match playback, and the adapter is
                // pointed at it.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Adopt the service's playlist when it is the same playlist.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // A pending autoplay runs here when refreshList ran before the service was
                // connected. Unlike there, it plays without checking the playback state, and it is
                // consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are refreshed last, after the playlist may have been swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared on an unexpected disconnect. audioService keeps its old
            // reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's return in onStart and again on connection. onStop clears it after
     * unbinding.
     */
    private boolean cacheBound;
    /**
     * Null while unbound, which makes the context menu actions fall back to service intents.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is obtained from the same kind of binder as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected and this activity's cache file merged into it
            // before the sync task reads the records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio466024_cache.dat");
            // Each connection starts a fresh reconciliation task bound to this activity, which
            // onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio466024.this;
            cacheSyncTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the cache binding flag on an unexpected disconnect, while audioCacheService
            // keeps its last reference.
            cacheBound = false;
            serviceSyncer = null;
        }
    };
}
