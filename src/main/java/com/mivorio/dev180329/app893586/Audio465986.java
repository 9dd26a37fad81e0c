/*
 * Shows a fixed playlist of audio tracks and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The list is either built directly from resource
 * arrays or loaded and expanded by Audio465986_PlaylistManager, which hands it back through its
 * static shared playlist and local broadcasts caught by PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service-driven updates reach the screen only between those two calls. Shuffle and repeat modes
 * are persisted in shared preferences and pushed into both the activity's list and the service's
 * list. Setting a track as ringtone, notification or alarm sound passes through a write-settings
 * gate and a storage permission gate, with the request parked in pendingGroup and pendingPosition
 * until each answer returns.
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
 * Serves as the click listener for the control buttons wired up in onCreate, and as the row-click
 * and context-menu listener for PlaylistAdapter, which receives this activity three times in its
 * constructor in refreshPlaylistView.
 */
public class Audio465986 extends MivorioActivity

        implements View.OnClickListener,

        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Set only by onToolbarSwatchReady when a swatch other than -1 arrives, and then used as the
     * background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several paths compare it with the no_track string to decide whether
     * a new title may replace it.
     */
    private String statusText;

    /**
     * Filled in onServiceConnected and set to null in onDestroy; every use checks for null because
     * clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes the return value of bindService in onStart and is set true again in
     * onServiceConnected; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects and again after onStop, so callers fall back to sending
     * intents to AudioCacheService when it is missing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new sync task is started on each cache connection; onStop cancels it so it does not
     * outlive the binding it reads from.
     */
    private Audio465986.AudioCacheSyncTask cacheSyncTask;

    // Track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState copies it from
     * the live view, and onPrepareDialog posts a scrollTo with it once the description is laid
     * out, so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. onPrepareDialog hides a section's heading, rule and
     * text when its value is null or empty, so clearing a field here removes that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. The context menu sets it before showDialog, onPrepareDialog
     * reads it to start the fetch, and it is saved as a parcelable so a recreated activity knows a
     * fetch was pending; finished or cancelled fetches clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch failed. Task callbacks write it, hence volatile.
     * onPrepareDialog skips the network fetch for that uri and opens the dialog at once without
     * statistics.
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion by the
     * playlist manager. It decides whether the list is loaded, saved in onStop and refreshed in
     * onRestart, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is given, refreshPlaylistView and onServiceConnected play
     * track 0 once both the list and the service exist, then clear it; onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate; each key only
     * has to stay distinct and unchanged between the two.
     */
    private final static String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TAG_LAST_BAD_HTML = "LastBad7Html";
    private final static String TAG_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String TAG_HAS_REFRESH_ACTION = "NeedRefreshAction";
    private final static String TAG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TAG_STATUS_TEXT = "StatusText";
    private final static String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only while needRefreshAction holds; expanding its action view
     * is how the refresh progress is shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh progress should be visible while the menu item does not exist yet;
     * onCreateOptionsMenu replays it through showRefreshAction. It is saved in the bundle so the
     * progress comes back after rotation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the OK button and cancel clear it. onPrepareDialog
     * fills the dialog only while it holds, and the saved value makes onCreate load the list with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, looked up once in onCreate and used for the share text when no
     * track text is available.
     */
    int appNameId = -1;
    /**
     * The activity's own list. After onServiceConnected it can be the very object the service
     * holds, so changes to its index or modes then reach playback too.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Views looked up lazily on first use. onStop nulls trackTitleView and seekBar so they are
     * found again in the current layout after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in pendingGroup and pendingPosition means no sound-setting request is pending.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a quick series of messages replaces the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Start values for the tints; applyThemeColors replaces primaryColor when toolbar_theme
     * resolves or a swatch other than -1 is given, and always sets secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding stops onStart and playTrackAt from calling bindService again while a bind is
     * under way; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags start true and gate both the entries added in onCreateContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by the blink runnable on each tick to alternate the current time view between
     * visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Request codes for requestPermissions that also serve as the group values stored in
     * pendingGroup, so one number carries the chosen sound type through every dialog and callback.
     */
    private final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to touch
     * dialogs and fields there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Playlist index taken from the AutoPlayTrack intent extra, -1 for none. It is consumed once,
     * when the list and the service are both ready, in refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code for the system settings screen, checked in onActivityResult; it differs from
     * the permission codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one row. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended.
     * Without a title the uri alone is used, and a null item gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String candidate = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(candidate + " (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) builder.append(", ").append(artist);
                        if (hasYear) builder.append(", ").append(year);
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) builder.append(", ").append(year);
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    candidate = builder.toString();
                }
                if (item.isRemote()) {
                    if (candidate.length() > 0) candidate += " ";
                    title = candidate + item.uri;
                } else {
                    title = candidate;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The text is formatted into the listening_to string, so the result carries the template's
        // own words even when the text is empty.
        return getString(com.mivorio.dev180329.app893586.R.string.listening_to, title);
    }

    /**
     * group is one of the PERMISSIONS_REQUEST_SET_* codes and doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set. position is the playlist
     * index of the chosen row. Both are parked in pendingGroup and pendingPosition while dialogs
     * or the system prompt are up.
     */
    private void setAudioWithPermission(int group, int position) {
        pendingGroup = group;
        pendingPosition = position;
        // Request permission to save the ringtone.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is already granted the sound is set at
        // once and the pending pair is cleared; otherwise the pair stays parked until a dialog or
        // the permission result settles it.
        int permAllowed = ContextCompat.checkSelfPermission(this, permission);
        if (permAllowed != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first confirms a dialog;
            // OK issues the permission request and Cancel or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(com.mivorio.dev180329.app893586.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio465986.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The result comes back in onRequestPermissionsResult, which uses pendingPosition
                // for the row and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // A group other than the three request codes sets nothing, but the pair is still
            // cleared below.
            switch (group) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAge for its staleness
     * check. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio" + "465986.PlaylistManager.action.LOAD", null, this, Audio465986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465986_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info fields for a stream, using its server statistics when available.
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The comparison with StreamInfo.empty() is by reference, so only that exact object or
        // null take the plain path.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            // Builds the statistics block line by line: online or offline from a non-zero status,
            // then current and unique listeners, peak, maximum and bitrate, each joined by the
            // platform line separator.
            shoutcastText = getString(info.status != 0 ?
                    com.mivorio.dev180329.app893586.R.string.metadata_status_online : com.mivorio.dev180329.app893586.R.string.metadata_status_offline) + sep +
                    getString(com.mivorio.dev180329.app893586.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                    getString(com.mivorio.dev180329.app893586.R.string.metadata_peak_listeners, info.peakListeners) + sep +
                    getString(com.mivorio.dev180329.app893586.R.string.metadata_max_listeners, info.maxListeners) + sep +
                    getString(com.mivorio.dev180329.app893586.R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year here, so these are cleared and onPrepareDialog
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a task callback. The task and pending item are cleared at once, while the dialog
     * work is posted to the main thread: the progress dialog is removed, the fields are filled,
     * the scroll resets to the top and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillStreamTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode restores
     * the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, to the service's list and to the indicator,
     * persists it and shows the toast. Each switch to SHUFFLE reshuffles the activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder finds it differs from the
                // activity's list, or the activity has none. Example: both hold the same tracks,
                // so only the activity's list is shuffled here.
                boolean useCurrent = playlist != null ? !current.hasSameOrder(playlist) : true;
                if (useCurrent) current.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, which readSavedShuffleMode reads, so the choice outlives the
        // activity and overrides the list's own mode in resolveShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev180329.app893586.R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity's list through its field, and
     * the choice is persisted under REPEAT_MODE for resolveRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by the which
     * argument; dismissing the dialog without a button reaches only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing and while the service plays this activity's list; in every
     * other case play is shown, so exactly one of the two is visible once both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
        }
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the cache service holds a file for the given cache path.
    private boolean cachedFileExists(String path) {
        AudioCacheService service = audioCacheService;
        // The cache path is turned into a file path by the service; a missing service or an empty
        // path counts as not cached.
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    /**
     * Example: with lastBadHtml null, any non-null uri differs and gives true. A null uri always
     * gives false, so such an item never starts a fetch.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null ?
                !uri.equals(lastBadHtml) : false;
    }

    /**
     * Parks the request, then asks whether to open the system screen for changing settings. OK
     * starts that screen for a result handled in onActivityResult; Cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsThenSet(int group, int position) {
        // Make sure the app has permission to change system settings.
        pendingGroup = group;
        pendingPosition = position;
        showConfirmDialog(getString(com.mivorio.dev180329.app893586.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the current track position when the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentListInService = audioService.getPlaylist();
            if (currentListInService != null) {
                Playlist.prepare();
                // When the service's list is not equal to the activity's current list, the new
                // list replaces it only if both count as the same playlist; otherwise the service
                // keeps its list untouched.
                if (!currentListInService.isEqualTo(playlist)) {
                    if (!currentListInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing position. If the service's index is -1 or no longer
                    // names the item being played, the played item is looked up in the new list by
                    // identity and then by uri. Example: service plays uri "b" at stale index 3,
                    // new list holds "b" at 1, so index 1 is used.
                    int currentIndex = currentListInService.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentListInService.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new list leaves the new list's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it show
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist at all. The new list then goes
            // over with its own index and state. As after every setPlaylist in this class,
            // resumePosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch was given, so the primary color is read from the theme named by
        // toolbar_theme; when that attribute does not resolve, primaryColor keeps its previous
        // value.
        if (swatchColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
            if (styleId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // The secondary color defaults to the primary color and is derived from it through the
        // toolbar theme when that theme resolves.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }
        // Transport buttons and time texts get the primary color, while the shuffle and repeat
        // indicators get the secondary one until updateShuffleIndicator and updateRepeatIndicator
        // tint them by mode.
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded list, a valid row, a non-live track
     * and, for the ringtone type only, a phone radio. Each failure shows its own toast; success
     * hands item, folder and type to SetRingtoneService.
     */
    private void setAudioAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Makes index current, hands the activity's list to the service with resume and auto-resume
     * cleared, and starts the service's play action for that index. The row comes from the
     * adapter, so the adapter is expected to hold the same list.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // audioService can still be set after onStop unbound it; in that case the play intent
            // is also used to rebind, and onServiceConnected refreshes the controls instead of
            // updateControls here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = com.mivorio.dev180329.app893586.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = com.mivorio.dev180329.app893586.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = com.mivorio.dev180329.app893586.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated before the view lookup, so the saved state keeps the text even while
     * the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty shared list with the fixed key, automatic source, resolved modes and owner
     * class, then asks the manager to expand the resource arrays into it and save the file
     * afterwards. The answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both hide the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio" + "465986.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio465986_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio465986/playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist shared = expander.build();
        // The shared slot is written before startService, so it already holds this list when the
        // EXPAND intent is delivered.
        Audio465986_PlaylistManager.setSharedPlaylist(shared);
        String pref = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
        intent.putExtra(pref + "FILES_RES_ID",
                com.mivorio.dev180329.app893586.R.array.Audio465986_track_files);
        intent.putExtra(pref + "TITLES_RES_ID",
                com.mivorio.dev180329.app893586.R.array.Audio465986_track_titles);
        intent.putExtra(pref + "DESCRIPTIONS_RES_ID",
                com.mivorio.dev180329.app893586.R.array.Audio465986_track_descriptions);
        intent.putExtra(pref + "TRACK_TYPES_RES_ID",
                com.mivorio.dev180329.app893586.R.array.Audio465986_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465986_playlist.json");
        intent.putExtra(pref + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as listener and the row layout; later
     * calls only swap its list. The saved scroll position is then restored before any auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, com.mivorio.dev180329.app893586.R.layout.audio_list_row_audio465986);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // Example: launched with AutoPlayTrack 2 while the service is paused on this same
            // list, nothing starts, yet the request is still consumed.
            if (autoPlayTrack >= 0) {
                Playlist current = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist current = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for the repeat and shuffle modes, unlike getPreferences used for
     * the list position, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns OFF when nothing is stored, so the list and service fallbacks
     * apply only when it returns null, which happens only when getPrefs gives null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a mode name;
     * setRepeatMode stores only mode.name() values.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Same rule as readSavedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the list's
     * player state name and current index. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev180329.app893586.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gates all service-driven screen updates: true only when both the service and the activity's
     * list exist and the service plays the same playlist.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null ?
                playlist.isSamePlaylist(audioService.getPlaylist()) :
                false;
    }

    /**
     * Before Android 6.0 there is no separate grant, so writing settings counts as allowed; from
     * 6.0 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise progressRunning
     * remembers the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even when the menu item is missing, so a later menu creation does
     * not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * Binding to AudioService. On connect the service is taken from the binder's reference,
     * controls are refreshed and the title blinks if the service is paused on this list.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaybackOfPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Exchanges lists. If the service holds a non-empty list for the same playlist, the
            // activity adopts that very object so both share index and state; if the service's
            // list is missing or empty, the activity's list is handed over; a different playlist
            // leaves both alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs after the exchange so playTrackAt works on the adopted list;
                // unlike refreshPlaylistView, this path plays without checking the service's
                // current state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only serviceBound is cleared here.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it sets the cache file names, merges this
     * activity's cache file and starts the sync task; owner is set before execute because
     * doInBackground reads the activity's fields through it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio465986_cache.dat");
            cacheSyncTask = new Audio465986.AudioCacheSyncTask();
            cacheSyncTask.owner = Audio465986.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Registered with LocalBroadcastManager in onStart, so it runs on the main thread and may
     * update views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a different playlist, so this
            // screen reflects only its own list.
            if (!isPlaybackOfPlaylist()) return;
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent
                        .getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the
                // service's text, the pause button and a reset seek bar; Stopped resets the bar
                // and blanks the title unless it already reads no_track.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes no_track. A non-empty text while the service is
                // stopped becomes empty, unless the title currently reads no_track, in which case
                // the new text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(com.mivorio.dev180329.app893586.R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time view by the previous value of titleVisible,
        // then flips it, so the view alternates on every call.
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Leaves the view visible, so stopping during the hidden phase never leaves the time blank.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again and shows the service's state when it plays this list: range
     * from the duration, position and times with -1 shown as 0:00, and a title only when none is
     * shown yet or it reads no_track. Otherwise the bar is disabled and everything resets to
     * no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev180329.app893586.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = null;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);
                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this list; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackOfPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev180329.app893586.R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service's position once a second and stops rescheduling when playback is no longer
     * running. A position of -1 goes to setProgress, where the bar clamps it to its minimum of 0.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Puts the activity's list into the manager's shared slot first, then asks the manager to save
     * it to the list file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev180329.app893586.Audio" + "465986.PlaylistManager.action.SAVE", null, this, Audio465986_PlaylistManager.class);
        i.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465986_playlist.json");
        Audio465986_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so it compares against the old list: true
                // when the service exists and has no list or plays the same playlist.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                // Modes are resolved before the swap, so the saved preferences override whatever
                // modes the loaded list carries.
                Playlist.RepeatMode savedRepeat = resolveRepeatMode();
                Playlist.ShuffleMode savedShuffle = resolveShuffleMode();

                Playlist list = Audio465986_PlaylistManager.getSharedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Order: sync the service's list, rebuild the adapter and perhaps auto-play,
                    // tint the indicators, save the list back, then give it to the service if it
                    // was current before, and finally refresh the controls.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaybackOfPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since expandPlaylist already
                // asked the manager to save after expanding, and with the refresh progress hidden
                // at the end.
                boolean isCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode savedRepeat = resolveRepeatMode();
                Playlist.ShuffleMode savedShuffle = resolveShuffleMode();
                Playlist current = Audio465986_PlaylistManager.getSharedPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is turned into a PlaylistStatus with valueOf; only
                // ERROR_EXPANDING hides the refresh progress, other statuses change nothing.
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Registered in onStart for SetRingtoneService's two result actions.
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

    // Brings the cache states of the playlist items in line with the cached files and the playback state.
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the list and both services
         * through it from the background thread.
         */
        Audio465986 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = owner.playlist;
            boolean madeChanges = false;
            AudioCacheService cache = owner.audioCacheService;
            if (list != null && cache != null) {
                // prefetch comes from CacheSettings.isCacheEnabled and doCache from
                // isAutoDownloadEnabled; both are read once per run.
                boolean prefetch = CacheSettings.isCacheEnabled();
                boolean doCache = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, the current item becomes
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean isCurrent = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int idx = 0; idx < n && !isCancelled(); ++idx) {
                        AudioItem itm = owner.playlist.getItem(idx);
                        if (itm != null) {
                            String uri = itm.uri;
                            boolean isCurrentTrack = itm.isSameAs(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem ci = cache.getCacheItem(uri);
                                // A pinned entry loses its flag when caching is off or its file is
                                // gone. Example: prefetch off, so every pinned entry is unpinned
                                // and the row redraws.
                                if (ci.pinned) {
                                    if (!(prefetch && owner.cachedFileExists(ci.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        madeChanges = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (prefetch && owner.cachedFileExists(ci.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // A QUEUED entry starts downloading when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (doCache && status == CacheItem.CacheState.QUEUED) {
                                    if (itm.isDownloadable() && !itm.type.isLiveStream())
                                        cache.downloadFile(itm.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    cache.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state its entry is left
                            // as it was.
                            if (isCurrent && isCurrentTrack) {
                                AudioCacheService service = cache;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded rules run, since no row can
                    // be the current track.
                    int n = owner.playlist.size();
                    for (int idx = 0; idx < n && !isCancelled(); ++idx) {
                        AudioItem itm = owner.playlist.getItem(idx);
                        if (itm != null) {
                            String uri = itm.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem ci = cache.getCacheItem(uri);
                                if (ci.pinned) {
                                    if (prefetch && owner.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (prefetch && owner.cachedFileExists(ci.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // A cancel stops the loop early, yet changes already made are still reported.
            return madeChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A null result counts as no change, and the rows are redrawn only for a change while
            // the task was not cancelled.
            boolean changed = result != null ? (Boolean) result : false;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev180329.app893586.R.layout.audio_main);
    }

    /**
     * @return The title used in analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev180329.app893586.R.string.Audio465986_activity_title);
    }

    /**
     * @return The type of this activity used in analytics reporting.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type reported to analytics for this screen.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; canWriteSettings is checked again instead.
        // When granted, the parked request goes on to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the "Can modify system settings" screen.
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingPosition != -1) {
                    setAudioWithPermission(pendingGroup, pendingPosition);
                }
            } else {
                pendingGroup = -1;
                pendingPosition = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.mivorio.dev180329.app893586.R.id.play:
                    // Play hands the activity's list to the service and plays its current index,
                    // or index 0 when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent
                                .putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.pause:
                    // Pause and stop only send the service's matching action; they do nothing
                    // before the service connects.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.prev:
                    // While the service plays this list, previous and next go through the service;
                    // otherwise only the list's current index moves and the rows redraw, without
                    // starting playback.
                    if (isPlaybackOfPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.next:
                    if (isPlaybackOfPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes, based on the saved mode
                    // rather than on the list's field.
                    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.mivorio.dev180329.app893586.R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.mivorio.dev180329.app893586.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.mivorio.dev180329.app893586.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.mivorio.dev180329.app893586.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index of the row, and the group id picks the action.
        // onCreateContextMenu adds groups 1 to 4 and 6 with the same numbering. An id of -1 is
        // left to the superclass.
        boolean handled = true;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1: // Set ringtone.
                    // Each sound type first needs the right to write system settings and then the
                    // storage permission; both steps keep the row index in pendingPosition.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, menuItemIndex);
                        }
                    }
                    break;

                case 2: // Set notification.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, menuItemIndex);
                        }
                    }
                    break;

                case 3: // Set alarm.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_SET_ALARM, menuItemIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_ALARM, menuItemIndex);
                        }
                    }
                    break;
                case 4: // Share.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // The share text is built from the chosen row, not from the track
                            // being played.
                            AudioItem item6 = playlist.getItem(menuItemIndex);
                            if (item6 != null) {
                                String title5 = buildNowPlayingText(item6);
                                if (title5.length() == 0)
                                {
                                    title5 = getString(com.mivorio.dev180329.app893586.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title5);
                            } else {
                                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11: // Download and play.
                    // Download-and-play builds an AudioService play intent carrying the row index,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the list
                    // file, then wraps it in a PendingIntent for the cache service.
                    if (playlist != null)
                    {
                        AudioItem item7 = playlist.getItem(menuItemIndex);
                        if (item7 != null && item7.isDownloadable() && !item7.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), since
                            // PendingIntent matching includes the request code and equal codes
                            // could reuse an existing one.
                            int pendingIntentId = RequestCodes.next();
                            Playlist list2 = playlist;
                            String trackTitle3 = item7.title;
                            Intent intent6 = new Intent(
                                    "com.mivorio.dev180329.app893586.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent6.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                                    menuItemIndex);
                            intent6.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (list2 != null) {
                                intent6.putExtra(
                                        "com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                        list2.id);
                            }
                            intent6.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio465986_PlaylistManager
                                            .getActionPrefix());
                            if (trackTitle3 != null && !trackTitle3.isEmpty()) {
                                intent6.putExtra("com.mivorio.dev180329.app893586.extra.TITLE",
                                        trackTitle3);
                            }
                            Intent loadPlaylistIntent = Audio465986_PlaylistManager
                                    .createLoadIntent(this,
                                            "Audio465986_playlist.json");
                            intent6
                                    .putExtra(
                                            "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(),
                                                    loadPlaylistIntent, 0));
                            PendingIntent pendingIntent2 = PendingIntent
                                    .getService(this,
                                            pendingIntentId,
                                            intent6, 0);
                            if (pendingIntent2 != null) {
                                // Pass the pending intent to the cache service, which will
                                // start a download and then use the intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item7.uri, false, true,
                                            pendingIntent2);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent
                                            .putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item7.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    serviceIntent
                                            .putExtra(
                                                    "com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                                    pendingIntent2);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        com.mivorio.dev180329.app893586.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download.
                    if (playlist != null)
                    {
                        AudioItem item8 = playlist.getItem(menuItemIndex);
                        if (item8 != null && item8.isDownloadable() && !item8.type.isLiveStream()) {
                            // A plain download uses the bound service when there is one, otherwise
                            // a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item8.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(item8.uri);
                            }
                        }
                    }
                    break;
                case 13: // Cancel the download.
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item9 = playlist.getItem(menuItemIndex);
                        if (item9 != null) {
                            audioCacheService.cancelDownload(item9.uri);
                        }
                    }
                    break;
                case 14: // Play selected item.
                case 15:
                    playTrackAt(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause selected item.
                    // Pause and stop act only when the row is the current index of the list the
                    // service plays.
                    if (audioService != null && playlist != null) {
                        Playlist nowPlaying = audioService.getPlaylist();
                        boolean isCurrentTrack = playlist.isSamePlaylist(nowPlaying) ?
                                playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent3 = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent3);
                        }
                    }
                    break;
                case 17: // Stop selected item.
                    if (audioService != null && playlist != null) {
                        Playlist nowPlaying = audioService.getPlaylist();
                        boolean isCurrentTrack = playlist.isSamePlaylist(nowPlaying) ?
                                playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent4 = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent4);
                        }
                    }
                    break;
                case 18: // Reset progress.
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service.
                    if (audioService != null && playlist != null) {
                        boolean needToRefresh = false;
                        Playlist nowPlaying = audioService.getPlaylist();
                        boolean isCurrentTrack = playlist.isSamePlaylist(nowPlaying) ?
                                playlist.isCurrentIndex(menuItemIndex) : false;
                        if (isCurrentTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(
                                        menuItemIndex), 0);
                            }
                            needToRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(
                                        menuItemIndex), 0);
                                needToRefresh = true;
                            }
                        }
                        if (needToRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete the cache file.
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(menuItemIndex);
                        if (cacheItem != null)
                        {
                            // Deleting goes through the bound service when present, otherwise
                            // through a DELETE intent for the row's uri.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCached(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 6: // Track info.
                    if (playlist != null) {
                        AudioItem itemForInfo = playlist.getItem(menuItemIndex);
                        if (itemForInfo != null) {
                            // The row is parked before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = itemForInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(com.mivorio.dev180329.app893586.R.string.Audio465986_activity_title);
        // Inflates the music controls into the stub; setting NO_ID lets the inflated root keep its
        // own id from the layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev180329.app893586.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // True if the track info dialog is showing or its data was being loaded.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_HTML);
            // A saved pending item means a fetch was under way, which makes onCreate load the list
            // below with a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
            // Shows the saved title at once, before any service connects.
            if (statusText != null) setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean(TAG_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(TAG_HAS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file, and any other
        // list is built straight from the resource arrays and shown at once.
        if (!Audio465986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev180329.app893586.R.array.Audio465986_track_types,
                    com.mivorio.dev180329.app893586.R.array.Audio465986_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long dayMillis = 1000 * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms; the age drops to 0 when track info was
                // showing or pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? dayMillis : 0;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio465986/playlist_29";
                expander = expander.fromResources(this,
                        com.mivorio.dev180329.app893586.R.array.Audio465986_track_files,
                        com.mivorio.dev180329.app893586.R.array.Audio465986_track_titles,
                        com.mivorio.dev180329.app893586.R.array.Audio465986_track_descriptions,
                        com.mivorio.dev180329.app893586.R.array.Audio465986_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its result will come by broadcast
            // once onStart registers the receiver; a fresh start only recomputes the expandable
            // flag, and a running expansion shows the progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev180329.app893586.R.array.Audio465986_track_types,
                        com.mivorio.dev180329.app893586.R.array.Audio465986_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio465986_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's default colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated anew for each created dialog and kept in trackInfoView for
            // onPrepareDialog and for saving the scroll position.
            case DIALOG_TRACK_INFO:
                Context context = this;
                LayoutInflater factory = LayoutInflater.from(context);
                trackInfoView = factory.inflate(com.mivorio.dev180329.app893586.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.mivorio.dev180329.app893586.R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(com.mivorio.dev180329.app893586.R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and removes the dialog, so
                // the next showDialog builds and prepares a fresh one; with no task running
                // nothing happens.
                progressDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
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

    /**
     * Initializes the contents of the options menu.
     *
     * @param menu The options menu in which you place your items.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev180329.app893586.R.menu.audio_list_options_menu, menu);
        // With shareInMenu set, share is always shown on the bar with the share icon; otherwise it
        // is removed.
        if (shareInMenu) {
            MenuItem shareMenu = menu.findItem(com.mivorio.dev180329.app893586.R.id.share);
            if (shareMenu != null) {
                shareMenu
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.mivorio.dev180329.app893586.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev180329.app893586.R.id.share);
        }
        // The refresh item is kept only for lists that need it, and a progress that was requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.refresh);
            if (progressRunning) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev180329.app893586.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and stops the blinker so neither runs for a destroyed screen;
        // audioService is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case com.mivorio.dev180329.app893586.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case com.mivorio.dev180329.app893586.R.id.refresh:
                // The list position is saved before expansion so the rebuilt adapter can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case com.mivorio.dev180329.app893586.R.id.share:
                String title = "";
                // Share text comes from the service's now-playing text while it has a track, with
                // a remote item's uri appended; otherwise from the list's current row; otherwise
                // from the app name. Example: text "Song" and remote uri U give listening_to of
                // "Song", a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(com.mivorio.dev180329.app893586.R.string.listening_to, title);
                    }
                    AudioItem item7 = audioService.getCurrentItem();
                    if (item7 != null && item7.isRemote()) {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += item7.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                {
                    title = getString(com.mivorio.dev180329.app893586.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            case com.mivorio.dev180329.app893586.R.id.shuffle_mode_off:
                // The shuffle menu items apply the mode, then still pass the item to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case com.mivorio.dev180329.app893586.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case com.mivorio.dev180329.app893586.R.id.stop:
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent3);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition finds it later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo holds; each section's heading, rule
                // and text appear only when its value is non-empty, and an empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(com.mivorio.dev180329.app893586.R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev180329.app893586.R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description's text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by item kind: live streams use StreamInfoTask unless their uri
                // last failed, assets use AssetInfoTask, and other items use FileInfoTask. A null
                // pending item just removes the progress dialog.
                final AudioItem item2 = pendingTrackItem;
                if (item2 != null)
                {
                    if (item2.type.isLiveStream())
                    {
                        if (differsFromLastBadHtml(item2.uri))
                        {
                            pendingTrackItem = item2;
                            final AudioItem item = item2;
                            StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(final StreamInfo streamInfo) {
                                    // A missing result marks the uri as failed. The dialog still
                                    // opens with the item's plain data, because
                                    // fillStreamTrackInfo accepts null.
                                    if (streamInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }

                                // Any error marks the uri as failed; the task then delivers
                                // StreamInfo.empty(), which opens the dialog without stats.
                                @Override
                                public void onError(String error, int code) {
                                    lastBadHtml = item.uri;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item2.uri});
                        }
                        else
                        {
                            // The uri failed before, so the dialog opens at once without
                            // statistics.
                            showTrackInfo(item2, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item2;
                        final AudioItem item = item2;
                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo metaInfo)
                            {
                                // Runs on the task's callback; fields are cleared at once and all
                                // dialog work is posted to the main thread. An empty metadata
                                // title falls back to the row's title.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (metaInfo != null) {
                                                trackInfoTitle = (metaInfo.title.length() > 0) ? metaInfo.title : item.title;
                                                trackInfoAlbum = metaInfo.album;
                                                trackInfoArtist = metaInfo.artist;
                                                trackInfoYear = metaInfo.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item2.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item2.uri;
                                // Example: folder "tracks" and uri "a.mp3" open the asset
                                // "tracks/a.mp3"; an empty or null folder uses the uri alone.
                                if (playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item2.title;
                                            trackInfoAlbum = item2.album;
                                            trackInfoArtist = item2.artist;
                                            trackInfoYear = item2.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item2.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                                // Leaves the switch, since no task was started.
                                break;
                            }

                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item2.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved shuffle and repeat modes, so the menu
        // agrees with the indicators.
        MenuItem shuffleModeMenuRoot = menu
                .findItem(com.mivorio.dev180329.app893586.R.id.shuffle_mode);
        if (shuffleModeMenuRoot != null) {
            SubMenu subMenu = shuffleModeMenuRoot.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int subMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.mivorio.dev180329.app893586.R.id.shuffle_mode_off :
                        com.mivorio.dev180329.app893586.R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuRoot = menu.findItem(com.mivorio.dev180329.app893586.R.id.repeat_mode);
        if (repeatModeMenuRoot != null) {
            SubMenu subMenu = repeatModeMenuRoot.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int subMenuItemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuItemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, final int[] grantResults) {
        // pendingPosition holds the row index stored by setAudioWithPermission. A denied or empty
        // result sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass.
        pendingGroup = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here: an EXPANDED status expands again, a SAVED
        // status reloads the file when older than one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio465986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, refresh action and status text state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch runs, and the scroll is read from the
        // live view only while the dialog shows; otherwise no scroll is written and onCreate falls
        // back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(TAG_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(TAG_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(TAG_START_PROGRESS, progressRunning);
        outState.putBoolean(TAG_HAS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(TAG_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(TAG_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; onServiceConnected finishes the setup.
        // The cache service is bound separately so either can connect first.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service broadcasts are received only between onStart and onStop, which matches when
        // the views can be updated.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date at once; before the service connects this shows the
        // no_track state.
        updateControls();

    }

    /**
     * Saves the playlist if needed, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable
                && !Audio465986_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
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
        // Cached views are dropped so the next start looks them up again, and the refresh progress
        // is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called when the toolbar color swatches are ready.
     *
     * @param primaryColor The primary color swatch.
     * @param accentColor  The accent color swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary swatch of -1 leaves the controls background alone. The accent swatch becomes
        // the control tint, and -1 there falls back to the theme colors.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if a parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent activity can be reached.
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(com.mivorio.dev180329.app893586.R.array.activity_000_classes);
    }

    static private MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();
    private static boolean sFirstRun = true;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // A negative index, such as a position the adapter could not resolve, is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int indexInAdapter) {
        if (playlist != null && playlist.isValidIndex(indexInAdapter))
        {
            AudioItem item = playlist.getItem(indexInAdapter);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, indexInAdapter, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.mivorio.dev180329.app893586.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio())
            {
                menu.add(1, indexInAdapter, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, indexInAdapter, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, indexInAdapter, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, indexInAdapter, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_share);
            }
        }
    }
}
