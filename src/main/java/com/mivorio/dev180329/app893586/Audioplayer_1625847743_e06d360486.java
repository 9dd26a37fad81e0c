/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar and a track-info dialog. onStart binds to
 * AudioService and AudioCacheService and onStop unbinds them. Commands go to the audio service as
 * intents built from its action strings, and playback state comes back through local broadcasts
 * handled by AudioServiceReceiver. A playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose broadcasts replace the local playlist
 * and copy it into the audio service. Shuffle and repeat modes are stored in shared preferences
 * and applied to the local playlist and to the service's playlist.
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so all user input about tracks arrives in methods of this class.
 */
public class Audioplayer_1625847743_e06d360486 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; the progress
     * dialog is removed before the track-info dialog is shown.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;
    private static boolean firstResume = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * These three codes are passed both to the runtime permission request and to the
     * write-settings flow, and they select the ringtone type in checkPermissionAndSet and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Both mode keys are written with the enum's name() into the getPrefs file and parsed back
     * with valueOf, so the stored strings must stay valid constant names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three keys go to the activity-private getPreferences store, not to the getPrefs file,
     * and hold the list scroll position and playback snapshot written by saveListState.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Keys of the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LASTBAD7HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Assigned to PlaylistExpander.key both for the playlist built from resources and for the one
     * sent to be expanded, so both builds carry the same key.
     */
    private static final String KEY_KEY = "Audioplayer_1625847743_e06d360486/playlist_11";
    /**
     * Launch-intent extra read in onCreate into autoPlayTrack; when absent the value stays -1 and
     * nothing auto-plays.
     */
    private static final String EXTRA_PLAY_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Texts shown by the track-info dialog. showTrackInfo or the metadata callback fill them,
     * onPrepareDialog displays them, and they survive recreation through the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile, so a value written from another thread by the stream-info listener is seen by the
     * UI thread that reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /* Layout elements */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached views are looked up lazily with findViewById; trackTitleView and seekBar are set to
     * null in onStop or playTrack so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One reused Toast; see showToast.
     */
    private Toast toast = null;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Start as semi-transparent white and keep that value until applyThemeColor sets them from the
     * theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * -1 means not yet set. onCreate fills it with the app name's string id.
     */
    int appNameId = -1;
    /**
     * Together these stop a second bind: onStart binds only when neither is set, and playTrack
     * binds only when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until audioServiceConnection connects and set to null again in onDestroy; nearly every
     * control checks it before sending a command.
     */
    private AudioService audioService;
    /**
     * Holds bindService's return value for the cache connection, so onStop unbinds only when the
     * bind was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private ShuffleCacheTask shuffleCacheTask;
    private TrackInfoLoader audioCacheConnectionState;
    /**
     * Remember which ringtone action and which track wait for a permission; -1 means nothing is
     * pending. Each way out of the flow (grant, refusal, cancel, or immediate set) resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * These flags gate both the context-menu entries and the handling of the matching selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True if the share action should be shown on the toolbar, false if it
     * should be removed from the menu.
     */
    private boolean shareOnToolbar = true;
    /**
     * Toggled on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean timeVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * If non-negative, index of a track that should start playing.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the first track should start playing once the playlist is ready.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resources must be loaded or expanded asynchronously by the playlist
     * manager; it also makes onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is compared with
     * the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * The running metadata lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    MetadataTask infoTask;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when progress was requested before refreshItem existed, so onCreateOptionsMenu starts
     * it later; it is also kept across recreation.
     */
    private boolean progressRefreshing;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; it is saved so a recreated activity
     * can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata the progress dialog is loading; saved as a Parcelable so a lookup
     * can restart after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Builds a description of what the user is currently listening to.
     *
     * @param item    Track to describe
     *
     * @return Description
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" and leaves out missing parts; for example title
        // "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The result is
        // always passed through the listening_to format string.
        String message = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = null != album && album.length() > 0;
                hasArtist = null != artist && artist.length() > 0;
                hasYear = null != year && year.length() > 0;
                // Brackets are added only when at least one of album, artist or year is non-empty;
                // with none of them the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Local items are described by their title alone; remote ones also carry their uri
                // after a space.
                if (!item.isRemote()) {
                    message = title;
                } else if (title.length() > 0) {
                    message = title + " " + item.uri;
                } else {
                    message = title + item.uri;
                }
            } else {
                // Without a title the uri alone is used; when the uri is also empty the message
                // stays the empty string.
                String path = item.uri;
                if (null != path && path.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Records the pending request and then takes one of three paths. If storage write permission
     * is granted it sets the sound now and clears the pending state. Otherwise it shows a
     * rationale dialog or asks the system directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkPermissionAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        boolean grantWriteExternalStorage = true;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            grantWriteExternalStorage = false;
        }

        if (!grantWriteExternalStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission with the stored
                // permissionRequestCode, so the later result is routed to the right ringtone type;
                // Cancel or dismissal clears the pending request.
                showConfirmDialog(getString(R.string
                                .file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                                (Audioplayer_1625847743_e06d360486.this,
                                                        new String[]{android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        }

                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so no callback will follow: the code maps straight
            // to a RingtoneManager type and the pending state is cleared here.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1625847743_e06d360486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1625847743_e06d360486_playlist" +
                ".json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from the stream-info task's listener, so the dialog work is posted to the UI
     * handler. infoTask and pendingTrackItem are cleared first so a recreated activity does not
     * start the lookup again.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    String shoutcast;
                    // Both null and the StreamInfo.empty() instance mean no stream data: only the
                    // item title is shown, and the empty shoutcast text makes onPrepareDialog hide
                    // that section.
                    if (null == info || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, so "Station" and
                        // "Artist - Song" become "Station", an empty line, then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a multi-line block: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners)
                                        + sep + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + sep + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + sep + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with accentColor, SEQUENTIAL resets the icon and tints it
     * with tintColor, and any other mode also resets it to tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator) {
            int textColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    textColor = tintColor;
                    break;
                case SHUFFLE:
                    textColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, stores the mode and shows the message. When the service holds the same playlist
     * object, already shuffled here, hasSameOrder prevents a second shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (null != audioService) {
            activePlaylist = audioService.getPlaylist();
        }
        if (null != activePlaylist) {
            activePlaylist.shuffleMode = shuffleMode;
            // With no local playlist there is nothing to compare the order with, so the service's
            // playlist is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (null != playlist ? !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes to disk before returning, so the new mode is stored before the
                // toast is shown.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with accentColor,
     * OFF with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicator) {
            int textColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    textColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    textColor = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    textColor = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setter before the local playlist field changes;
     * then the indicator is updated and the mode is stored as an enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value it receives; the cancel listener covers back presses and taps outside
     * the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing state counts only when the service holds this screen's playlist, so a service
     * playing another list still shows Play. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && serviceHasThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and up when the app may not write system settings. OK opens the system screen
     * for this package, and onActivityResult then continues with checkPermissionAndSet using the
     * stored code and track; Cancel or dismissal clears them.
     */
    private void checkWriteSettingsAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast instance and updates its text instead of creating one per message; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (null == text || text.length() == 0) {
            return;
        }
        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A themeColor of -1 means the accent comes from the toolbar theme's primary color; if no
     * toolbar theme resolves, accentColor keeps its previous value. tintColor is the theme's
     * secondary color for that accent, or the accent itself without a toolbar theme. Transport
     * buttons and time texts use the accent, and the shuffle and repeat indicators use the tint.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext =
                        ThemeUtils.getThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext =
                    ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (null != view) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure ends with a toast. When all pass, the item, playlist folder and type
     * go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string
                            .unable_to_set_no_external_storage,
                    typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (null == item) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_live_stream,
                            typeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Only ringtones need a phone; notification and alarm sounds can still be set on devices
        // without telephony.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The local current index changes even when nothing can be played. Playback starts only when
     * the adapter has an item there and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            // Resume position 0 and autoResume false make the chosen track start from its
            // beginning.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; otherwise the UI is
            // refreshed at once from the service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the text survives in the saved state
        // even if the view does not exist.
        this.statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String typeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf
                        (ringtoneType));
        }
    }

    /**
     * Publishes a freshly built playlist with the current modes and owner class through the
     * manager's static setCurrentPlaylist, then asks the manager to expand the track resource
     * arrays and save the result. The refresh progress starts now and stops when PLAYLIST_EXPANDED
     * or an ERROROR_EXPANDING broadcast arrives.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1625847743_e06d360486_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = KEY_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1625847743_e06d360486_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1625847743_e06d360486_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1625847743_e06d360486_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audioplayer_1625847743_e06d360486_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1625847743_e06d360486_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1625847743_e06d360486_playlist" +
                ".json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressUpdates();
    }

    /**
     * Creates the adapter on the first call and otherwise only swaps its playlist, then restores
     * the saved scroll position. Auto-play needs both a playlist and a connected service; without
     * the service onServiceConnected handles it later.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter = null;
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_audioplayer_1625847743_e06d360486));
        } else if (null != (adapter = (PlaylistAdapter) recyclerView.getAdapter())) {
            adapter.setPlaylist(playlist);
        }

        restoreListIndex();
        if (playlist == null || audioService == null) {
            return;
        }
        // A track requested through the launch intent takes priority over the pending autoplay of
        // the first track. It plays only if the service is stopped, or if it is paused on a
        // different playlist.
        if (autoPlayTrack >= 0) {
            // A track from the launch intent takes priority. For example, with the service stopped
            // it plays at once, while with the service paused on this same playlist it does not.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing played, so a later refresh does not start it unexpectedly.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // Neither auto-play request is active, so autoPlayPending is left as it is.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * A named private preferences file, separate from the activity-private store used for list
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets repeat mode, defaulting to OFF
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets shuffle mode, defaulting to SEQUENTIAL
     *
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name; values
     * written by setRepeatMode use name() and read back correctly.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (null != prefs) {
            String prefValue = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefValue);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (null != prefs) {
            String prefValue = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefValue);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing was stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. With a playlist present, the player state name and current index are stored as well.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (null != playlist) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test for whether service state belongs to this screen: it requires both objects and
     * the same playlist, and it gates UI updates, seeking and previous/next routing.
     */
    private boolean serviceHasThisPlaylist() {
        return null != audioService
                && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * versions consult Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether external storage is mounted.
     *
     * @return true if it is, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * When the refresh item exists, its action view is expanded and nothing is left pending.
     * Without it, progressRefreshing records the request so onCreateOptionsMenu can start it once
     * the menu is built.
     */
    private void startProgressUpdates() {
        boolean startProgress = false;
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgress = true;
        }

        progressRefreshing = startProgress;
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a later menu
     * rebuild does not restart progress.
     */
    private void stopProgressUpdates() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRefreshing = false;
    }

    /**
     * Rebuilds the playback UI from the service. When the service is missing or holds another
     * playlist, it shows zeroed controls, the no-track title and a blinking time. Otherwise it
     * loads duration, position and title, and starts the one-second progress loop while playing.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null == audioService || !serviceHasThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is shown yet or it
                    // is the no-track text, so an error message set from a broadcast is not
                    // overwritten.
                    if (null == trackTitleView || null == statusText || statusText.equals
                            (getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int pos = audioService.getPosition();
                    // -1 from the service means no known position or duration; those cases show
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        timeText = TimeFormatter.format(dur);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // The first tick of progressRunnable, which then reschedules itself each
                        // second while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Only user drags are acted on. The service seeks only when it holds this
                        // playlist, but the time text follows the thumb either way.
                        if (fromUser && null != audioService) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
    }

    /**
     * Hands the local playlist to the manager through its static holder and asks it to write the
     * JSON file; the PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1625847743_e06d360486_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1625847743_e06d360486_playlist" +
                ".json");
        Audioplayer_1625847743_e06d360486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinks only when both the timer and the current-time view exist, and makes the view visible
     * first so the first toggle hides it.
     */
    private void startBlinking() {
        if (null != blinkRunnable && null != currentTimeView) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes unless a service and a new playlist exist. When the service holds no
        // playlist, the new one is simply handed over.
        if (null != audioService && null != newPlaylist) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (null != audioPlaylist) {
                Playlist.prepare();
                // If the service's playlist equals the local one, only its state is copied. If it
                // is a different playlist from the new one, the method returns and the service
                // keeps it.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by uri; for example an item with uri "x" at position 5 gives
                    // index 5.
                    if (index == -1 || !(AudioItem.areSame(audioPlaylist.getItem
                            (index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows playing or paused just as the
                // service does.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share. An invalid position or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneOrSound.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 marks an item from another menu that the
        // superclass handles.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for DLG_PROGRESS then
            // picks and starts the matching metadata lookup.
            case 6:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        pendingTrackItem = audioItem;
                        showDialog(DLG_PROGRESS);
                    }
                }
                break;
            // Setting a sound has two steps: the write-settings grant, if it is missing, then the
            // storage permission, which checkPermissionAndSet handles.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        checkWriteSettingsAndSet(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        checkWriteSettingsAndSet(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    } else {
                        checkWriteSettingsAndSet(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            String label = describeItem(audioItem);
                            // Falls back to the app name when the description comes out empty.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PendingIntent that plays this position of this playlist, with the title and
            // a PendingIntent to reload the playlist attached, and gives it to the cache service
            // to fire after the download. Each PendingIntent gets a new RequestCodes value so the
            // system does not merge it with an earlier one.
            case 11:
                // Download the track and play it once it is cached
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1625847743_e06d360486_PlaylistManager.getPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1625847743_e06d360486_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1625847743_e06d360486_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != playPendingIntent) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent starts it with autoplay enabled.
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playPendingIntent);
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
            // Same download without autoplay; live streams and items that cannot be downloaded are
            // skipped.
            case 12:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (null != playlist && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu opened on another row does not affect playback.
            case 16:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets playback progress to 0. For the playing row the service also seeks to the
            // start; for other rows only the cached progress is reset. The list is redrawn when
            // anything changed.
            case 18:
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // Without a bound cache service the delete is sent as an intent that
                        // starts it.
                        if (null == audioCacheService) {
                            Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views and listeners, restores saved state, reads auto-play from the launch
     * intent, then obtains the playlist either at once or through the playlist manager. The theme
     * colors are applied last, after all the views they tint exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1625847743_e06d360486_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            // With NO_ID as inflated id, the inflated controls keep their layout's own id; if
            // inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was open or a lookup was pending, and it
        // makes the playlist load below use a maximum age of 0.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LASTBAD7HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (null != pendingTrackItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressRefreshing = savedInstanceState.getBoolean(START_PROGRESS_ON_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Pending auto-play of the first track is off at start; only a launch-intent index
        // (autoPlayTrack) can start playback.
        autoPlayPending = false;
        // While the manager is not loading or expanding, an expandable one is loaded asynchronously
        // and arrives through PlaylistManagerReceiver. A fixed one is built synchronously from the resource arrays.
        if (!Audioplayer_1625847743_e06d360486_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1625847743_e06d360486_track_types,
                    R.array.Audioplayer_1625847743_e06d360486_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally passes 86400000 ms, which is 24 hours; while track info is being
                // restored it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = KEY_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1625847743_e06d360486_track_files,
                        R.array.Audioplayer_1625847743_e06d360486_track_titles,
                        R.array.Audioplayer_1625847743_e06d360486_track_descriptions,
                        R.array.Audioplayer_1625847743_e06d360486_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The fixed playlist is ready at once; refreshAdapter shows it and can auto-play
                // if the service is already bound.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Expandability is computed only on a fresh start; after recreation the restored flags
            // are kept.
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1625847743_e06d360486_track_types,
                        R.array.Audioplayer_1625847743_e06d360486_track_files);
            }
            if (Audioplayer_1625847743_e06d360486_PlaylistManager.isLoading(this)) {
                startProgressUpdates();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlgInterface, int id) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DLG_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        // Cancelling stops the running lookup and forgets the pending item, so a
                        // later recreation does not resume it.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_PROGRESS);
                        }
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is moved onto the toolbar only when shareOnToolbar is set. Otherwise it is
        // removed from the menu.
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a progress request recorded before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                startProgressUpdates();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata lookup, drops the service reference and stops the blink timer before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (null != blinkRunnable) {
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String label = "";
                // With a track in the service, the label is built from its now-playing text, plus
                // the uri for remote items. For example "Song" with uri u becomes the listening_to
                // text for "Song", a space, then u.
                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem item0 = audioService.getCurrentItem();
                    if (null != item0 && item0.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label = label + item0.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    label = describeItem(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListState();
                launchPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries return false so the superclass also sees the selection; repeat
                // entries count as handled only when a playlist exists.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = null != playlist;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * For the track-info dialog, each field fills its section or hides the heading, rule and text
     * when empty; the title falls back to the no-title string. For the progress dialog, it starts
     * the lookup that suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && null != trackInfoView) {
                    TextView text = (TextView) trackInfoView.findViewById(R
                            .id.title_text);
                    if (text != null) {
                        text.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R
                            .id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R
                            .id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R
                            .id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R
                            .id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R
                            .id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
                                    (R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the scroll runs after layout; before layout the scroll
                                // view has no content height and the saved offset could not take
                                // effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_PROGRESS:
                if (null != pendingTrackItem) {
                    // Live streams query stream status unless their uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty stream info.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingTrackItem.uri)) {
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener2 listener =
                                    new StreamInfoTask.DownloadListener2() {
                                        @Override
                                        public void onStreamInfo(StreamInfo info) {
                                            showTrackInfo(item, info);
                                        }

                                        // A status page that could not be read (-1) or understood
                                        // (-3) becomes lastBadHtml, so isNewBadHtml skips that
                                        // stream next time.
                                        @Override
                                        public void onError(String html, int code) {
                                            if (code == -1 || code == -3) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final TrackInfo theInfo = info;
                                // Without a handler the result cannot reach the UI thread, so the
                                // lookup is dropped.
                                if (null == handler) {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_PROGRESS);

                                        // A null result shows only the item title; an empty
                                        // metadata title also falls back to the item title.
                                        if (null == theInfo) {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoTitle = theInfo.title;
                                            if (null == trackInfoTitle
                                                    || trackInfoTitle.length() == 0) {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoArtist = theInfo.artist;
                                            trackInfoAlbum = theInfo.album;
                                            trackInfoYear = theInfo.year;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Assets are opened under the playlist folder when it is set, for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folderName = playlist.folder;
                                if (null != folderName && !"".equals
                                        (folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_PROGRESS);

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";

                                            showingTrackInfo = true;
                                            showDialog(DLG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask id3Task = new FileInfoTask(listener);
                            infoTask = id3Task;
                            id3Task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for instance after it was cleared before recreation,
                    // the progress dialog is removed through a post instead of during its own
                    // preparation.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_PROGRESS);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Checks the submenu entries that match the current modes; repeat modes other than ALL_TRACKS
     * and ONE_TRACK check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu) {
                int submenuId = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(submenuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu) {
                int submenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(submenuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage step
     * only when both a code and a track are pending; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        checkPermissionAndSet(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked. After any code, including ones passed to the
     * superclass, the pending ringtone request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, and a
        // SAVED status reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1625847743_e06d360486_PlaylistManager.readStatus
                    (this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The scroll offset is read from the dialog's scroll view only while it is shown;
        // otherwise the key is left out and onCreate reads its default of 0.
        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        savedInstanceState.putString(LASTBAD7HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_ON_READY_KEY, progressRefreshing);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoreInstanceState) {
        super.onRestoreInstanceState(restoreInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        switch (view.getId()) {
            // Hands the local playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play: {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", null != playlist ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            case R.id.prev:
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next: {
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a message at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Binds the audio service with its START action unless a bind is already done or requested,
     * binds the cache service, registers each of the three local receivers once, and then
     * refreshes the UI from whatever service state exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService
                    .class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; audioCacheConnection then sets its cache files.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateServiceState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and clears cached views and progress. This
     * mirrors the work done in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1625847743_e06d360486_PlaylistManager.isSaving
                (this)) {
            savePlaylist();
        }

        if (null != shuffleCacheTask) {
            shuffleCacheTask.cancel(true);
            shuffleCacheTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopProgressUpdates();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background; the text color still
        // goes to applyThemeColor, where -1 means the theme color is used.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1625847743_e06d360486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Blinks the current time
     */
    private BlinkTimer blinkRunnable =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick shows or hides the time view and flips the flag, so it alternates
                    // visible and invisible.
                    if (null != currentTimeView) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback snapshot whenever the screen leaves the
        // foreground.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Updates the seek bar and the current time while a track is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops once the service is gone or the seek bar was cleared in onStop; otherwise it
            // reschedules itself every second only while playing, so pausing ends the loop.
            if (null == audioService) {
                return;
            }
            if (null != seekBar) {
                int pos = audioService.getPosition();
                // An unknown position, -1, shows 0:00 as time text.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder gives access to the service instance; updateServiceState then draws the
            // UI from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateServiceState();
            // A paused service on this playlist stops the blinking that updateServiceState may
            // have started.
            if (null != audioService && serviceHasThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinkRunnable) {
                    blinkRunnable.stop();
                }
            }
            if (null != playlist && null != audioService) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service takes the local playlist. If it already plays the same
                // playlist, its instance is adopted here and in the adapter, so both sides share
                // one object.
                if (null == currentPlaylist || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Deferred auto-play runs here when onCreate ran before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // After connecting, the cache's current file and this screen's cache file are set,
            // then ShuffleCacheTask checks the playlist's entries in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1625847743_e06d360486_cache.dat");
            shuffleCacheTask = new ShuffleCacheTask();
            shuffleCacheTask.activity = Audioplayer_1625847743_e06d360486.this;
            shuffleCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheConnectionState = null;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService must be computed before playlist is replaced below, because it
                // compares the service's playlist with the old local one. It is true when the
                // service has no playlist, or when its playlist is the same one this screen showed
                // before the load.
                boolean updateService = null != audioService &&
                        (null == audioService.getPlaylist() ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the playlist is replaced, and the stored or current modes
                // are applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1625847743_e06d360486_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist gives the service the new list only when its own
                    // matches; updateService then covers the case where the service had no
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateServiceState();
                    if (null != audioService && serviceHasThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinkRunnable) {
                            blinkRunnable.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                    (action)) {
                // No saved playlist could be loaded, so it is built by expanding the resources.
                launchPlaylistExpand();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
                    (action)) {
                // Same steps as a load, without the save, since the expand request asked the
                // manager to save after expanding; the refresh progress ends here.
                boolean updateService = null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1625847743_e06d360486_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopProgressUpdates();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update after saving.
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1625847743_e06d360486.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf; only ERROR_EXPANDING ends the refresh
                // progress.
                String statusText = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    PlaylistStatus status = PlaylistStatus.valueOf
                            (statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All playback broadcasts are ignored while the service plays a playlist other than this
     * screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHasThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // Stopped zeroes progress and clears the title unless it already shows no track;
                // Preparing shows the coming title and the Pause button; Playing rebuilds the
                // whole UI; Paused shows Play and stops blinking. The list is redrawn after each
                // state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkRunnable) {
                            blinkRunnable.stop();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int pos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, any title
                // other than no-track is blanked.
                if (null == nowPlaying || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (null != audioService &&
                        audioService.getState() == AudioService.PlaybackState
                                .Stopped
                        && null != statusText && !statusText.equals(getString(R
                        .string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; updateServiceState will not overwrite
                // it, because the title is no longer no-track.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background to bring cache entries in line with the playlist and the files on
     * disk. It returns whether anything changed, so the list is redrawn only when needed; the
     * owning activity is set in activity before execute.
     */
    final class ShuffleCacheTask extends AsyncTask<Void, Integer, Boolean> {
        Audioplayer_1625847743_e06d360486 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;
            AudioCacheService cache = activity.audioCacheService;
            if (null != activity.playlist
                    && null != cache) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity
                            .audioService.getPlaylist());
                    // With the service on another playlist, an empty item stands in as current, so
                    // no row counts as the current track.
                    AudioItem currentTrack = samePlaylist
                            ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so the cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String mediaUrl = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (cache.containsItem(mediaUrl)) {
                            CacheItem cacheItem = cache.getCacheItem
                                    (mediaUrl);
                            // Purge downloaded files that no longer exist
                            if (cacheItem.pinned) {
                                // fileExists is false whenever caching is disabled, so with the
                                // cache off pinned entries are unpinned and downloaded entries are
                                // reset to NONE.
                                boolean fileExists =
                                        cacheEnabled
                                                && null != cache
                                                && null != cacheItem.fileName
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cache
                                                .getItemPath(cacheItem.fileName)))
                                                .exists();
                                if (!fileExists) {
                                    cache.setItemFlag(mediaUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        cacheEnabled
                                                && null != cache
                                                && null != cacheItem.fileName
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cache
                                                .getItemPath(cacheItem.fileName)))
                                                .exists();
                                if (fileExists) {
                                    cache.setItemFlag(mediaUrl, true);
                                } else {
                                    cache.setItemStatus(mediaUrl,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Resume interrupted downloads
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued downloads resume only with auto-download on and only for
                            // downloadable items that are not live streams; a PLAYING or STREAMING
                            // mark on any row that is not the current track becomes STOPPED.
                            if (queuingEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri);
                                }
                            } else if ((itemState ==
                                    CacheItem.CacheState.PLAYING
                                    || itemState ==
                                    CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentTrack)) {
                                cache.setItemStatus(mediaUrl,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the continue
                        // skips it and changed is not set.
                        if (samePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cache.setItemStatus(mediaUrl,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setItemStatus(mediaUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                cache.setItemStatus(mediaUrl,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run: pinned entries with a file, and
                    // entries that are neither pinned nor downloaded, are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String mediaUrl = item.uri;
                        if (cache.containsItem(mediaUrl)) {
                            CacheItem cacheItem = cache.getCacheItem
                                    (mediaUrl);
                            // Purge downloaded files that no longer exist
                            boolean fileExists = false;
                            if (cacheItem.pinned) {
                                fileExists =
                                        cacheEnabled
                                                && null != cache
                                                && null != cacheItem.fileName
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cache
                                                .getItemPath(cacheItem.fileName)))
                                                .exists();
                                if (fileExists) {
                                    continue;
                                }
                                cache.setItemFlag(mediaUrl, false);
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else {
                                fileExists =
                                        cacheEnabled
                                                && null != cache
                                                && null != cacheItem.fileName
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cache
                                                .getItemPath(cacheItem.fileName)))
                                                .exists();
                                if (fileExists) {
                                    cache.setItemFlag(mediaUrl, true);
                                } else {
                                    cache.setItemStatus(mediaUrl,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws the list only when the task was not cancelled and
            // reported a change.
            if (!isCancelled() && changed && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
