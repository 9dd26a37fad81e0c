/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, which it steers with action intents and whose playlist it keeps matched to its
 * own. The playlist is built from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio467024_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters.
 * AudioServiceReceiver updates the seek bar, times, title and buttons only while the service holds
 * this playlist. Context menu choices are routed by group id to playback, caching, sharing, a
 * track info dialog, or setting a track as a system sound through a write-settings step, then a
 * storage-permission step, then SetRingtoneService.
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
 * Listens for clicks on the control bar buttons, and for row taps and context menu creation
 * through the PlaylistAdapter interfaces; the adapter receives this activity for both roles when
 * refreshAdapter creates it.
 */
public class Audio467024 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null value means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Taken from the binder in playerConnection; null until the connection arrives and again after
     * onDestroy, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; playTrack and
     * onStart use it to decide whether a new bindService call is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection callback, so onStart does not issue a
     * second bind while the first is still pending; onStop clears it only when it unbinds.
     */
    private boolean bindPending = false;
    /**
     * Obtained in onCreate; every receiver is registered and unregistered through it, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created by cacheConnection each time the cache service connects and cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These views are looked up lazily and cached; onStop and playTrack null titleView, and onStop
     * nulls progressBar, so the next use finds the view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the first time a playlist meets a connected service track 0 is played unless the
     * service is busy with this list; refreshAdapter and onServiceConnected clear it after use.
     */
    private boolean playOnLoad;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareOnToolbar = true;
    /**
     * -1 means the app name resource id is not resolved yet; onCreate fills it once and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays; it decides whether onStop saves and onRestart reloads, and it is kept in
     * the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists and kept
     * in the instance state.
     */
    private boolean needRefresh;
    /**
     * True when startRefreshAnimation ran before the menu existed, so onCreateOptionsMenu starts
     * the animation once the refresh item is found; it is kept in the instance state.
     */
    private boolean refreshAnimating;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none; the refresh
     * animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 while no sound request is in progress; otherwise the request kind: 1 ringtone, 2
     * notification, 3 alarm. pendingPosition holds the track position for that request.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * The list shown in the RecyclerView; the manager broadcasts replace it, and
     * onServiceConnected may replace it with the service's own instance so that both work on the
     * same object.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
     * it, and onCreate loads the playlist with a max age of 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * The last title given to setTrackTitle, kept even when the view is missing; receivers compare
     * it against the no_track string, and it is kept in the instance state.
     */
    private String statusText;
    /**
     * The trackInfo strings are the texts of the rows in dialog 2, filled by showTrackInfo or by
     * the file and asset completion and read by onPrepareDialog; each is kept in the instance
     * state.
     */
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * Scroll offset of dialog 2's text, read from the live ScrollView in onSaveInstanceState and
     * reapplied after the text is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch for dialog 3; onDestroy and the progress dialog's cancel listener
     * cancel it, and the completion paths null it.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched; non-null in a saved state means a fetch was under way,
     * which onCreate treats like an open dialog when choosing the load max age.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private TrackInfoLoader pendingCallback;
    /**
     * A single Toast is reused so that a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last toolbar background color given to onToolbarSwatchReady; it is painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * The tint for active controls and text, and secondaryColor is the tint for inactive
     * indicators; both hold this fixed value until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from the binder in cacheConnection and nulled in onStop; many context actions fall back
     * to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private static boolean firstRun = true;

    /**
     * One checker shared by every instance of this activity, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Takes a RingtoneManager type. It does not take the 1/2/3 request kinds used by the menu and
     * permission code. Any other value throws IllegalArgumentException.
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
        // Every caller in this class passes one of the three RingtoneManager TYPE_ constants, so
        // the default branch is not reached from here.
        return getString(nameId);
    }

    /**
     * First step of setting a sound when the app may not write system settings.
     * permissionRequestCode keeps the request kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition keeps the track position. Both go back to -1 unless the user opens the
     * settings screen.
     */
    private void requestWriteSettings(final int requestKind, final int positionToSet) {
        permissionRequestCode = requestKind;
        pendingPosition = positionToSet;
        // Both buttons share one listener, which tells them apart by whichButton; the cancel
        // listener covers back presses and taps outside the dialog, which press no button.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system write-settings screen for this package; the
                                // result returns to onActivityResult under request code 50, which
                                // carries the stored kind and position on to
                                // requestStoragePermission once writing is allowed.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Any other button value also drops the pending request, so a later
                            // result under code 50 finds nothing to resume.
                            default: {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the pending request so that no sound is set afterwards.
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Shows a modal OK/Cancel dialog; the same click listener receives both buttons as
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. It stores
     * the kind and position, then takes one of three paths: permission already granted sets the
     * sound at once, a past denial shows a rationale before asking, otherwise the system prompt
     * appears straight away. The request code of the prompt is the kind, so
     * onRequestPermissionsResult can map it back. Example: kind 2 for position 5 with storage
     * already granted calls setRingtone(5, TYPE_NOTIFICATION) and resets both fields to -1.
     */
    private void requestStoragePermission(final int requestKind, final int positionToSet) {
        permissionRequestCode = requestKind;
        pendingPosition = positionToSet;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only appears when the platform reports that the user denied the
            // permission before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio467024.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt is shown directly; the kind and position
                // stay stored until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestKind);
            }
        } else {
            // Kinds outside 1 to 3 match no case, so nothing is set, but the stored request is
            // still cleared below.
            switch (requestKind) {
                case 1:
                    setRingtone(positionToSet, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(positionToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(positionToSet, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Load the playlist using PlaylistManager
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The max age goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 when the track
        // info dialog was open or being fetched, and otherwise one day, 24 * 60 * 60 * 1000 =
        // 86,400,000 ms. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter starts expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.LOAD",
                null, this, Audio467024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467024_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Get the track title, album, artist and year to display
     * to the user.
     *
     * @return a description of the track
     */
    private String describeTrack(AudioItem item) {
        // Starts empty so that an item with neither title nor uri yields only the format string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;

                // Only present fields go in the parentheses, comma separated in the order album,
                // artist, year. Example: title "Song", album "A", no artist, year "1999" gives
                // "Song (A, 1999)"; artist "B" alone gives "Song (B)"; none of the three leaves
                // "Song".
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
                // For remote items the uri is appended after a space, e.g. "Song (A) " followed by
                // the uri; local items show only the title text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        description = title + " ";
                    } else {
                        description = title;
                    }
                    description += item.uri;
                } else {
                    description = title;
                }
            } else {
                // Without a title the uri stands alone, and an empty uri leaves the description
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Even an empty description is wrapped in the listening_to format string, so the result
        // itself is not empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Clears the fetch state at once, then posts to the UI handler, which removes progress dialog
     * 3, fills the dialog fields and shows dialog 2. The stream and asset completion paths call
     * it; when the handler is null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        // A local copy of the handler field is used so that the null check and the post act on the
        // same object.
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // The shared empty() result is compared by reference; it and null both give
                    // only the item title and no stream section.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is put under the item title after two line
                        // separators, e.g. "Station", a blank line, then "Live Now".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline; any other value shows online.
                        trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Stream results carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the rows only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewPage(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, repaints the
     * indicator, saves the mode under PLAYLIST_MODE and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the activity's list at once; switching to SEQUENTIAL
            // only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This is skipped when hasSameOrder reports that the service's list already
                // matches the activity's freshly shuffled list, so it is not shuffled a second
                // time.
                boolean shouldShuffle = (playlist == null
                        || !servicePlaylist.hasSameOrder(playlist));
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is repainted even when neither playlist exists, so the button always
        // reflects the chosen mode.
        updateShuffleIndicator(mode);
        // commit writes synchronously; getShuffleMode reads this preference before anything else,
        // so the saved value is what the next toggle and the menu check see.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The view is looked up on every call, so this works before and after the control bar views
     * are cached.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            // SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and
            // any other value reset the shuffle drawable and tint it with secondaryColor.
            switch (mode) {
                case SHUFFLE:
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives the mode to the service through its setter and to the activity's playlist field,
     * repaints the indicator, saves it under REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // getRepeatMode reads this preference before anything else, so it decides the next step of
        // the repeat cycle in onClick.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in primaryColor; ALL_TRACKS and OFF both show the plain
     * repeat icon and differ only by tint, primaryColor for ALL_TRACKS and secondaryColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio467024.this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message is ignored; otherwise the shared Toast is created once with empty
     * text, given the message and shown.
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
     * Set a track from the playlist as the ringtone, notification sound,
     * or alarm.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony present when the target is the ringtone; each failure
        // ends with its own long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which reaches the could-not-get-item toast.
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; the message names the target through
                    // getRingtoneTypeName. Otherwise notification and alarm sounds go to the
                    // service on any device, while a ringtone also needs telephony.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Let a service set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                        // broadcasts, which SetRingtoneReceiver is registered for.
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        // Devices without telephony can't take a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage the message names the sound type that could not be
            // set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set track title
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the title view cannot be found, so a later lookup and the
        // saved state still have the text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Set the text for the current time label
     */
    private void setCurrentTimeText(String text) {
        // Looks the label up only while it is not cached; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the text for the total time label
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Apply the theme colors
     */
    private void applyThemeColors(int primary) {
        // -1 asks for the toolbar theme's primary color; if the theme attribute resolves to 0,
        // primaryColor keeps its previous value. Example: onCreate passes -1, while
        // onToolbarSwatchReady passes the status bar color straight through.
        if (primary == -1) {
            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                // Get the theme colors
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // secondaryColor starts equal to primaryColor and is then derived from the toolbar theme
        // and that primary color when the theme exists.
        secondaryColor = primaryColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            // Get the theme colors
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeID),
                    primaryColor);
        }
        // Play, pause, prev, next, title and time labels take primaryColor; the shuffle and repeat
        // indicators take secondaryColor until their update methods tint an active mode with
        // primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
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
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Sent through the application context. The result arrives as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING, and both stop the refresh animation started at the end of
        // this method.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467024_PlaylistManager.class);
        // The descriptor carries the key, the saved shuffle and repeat modes and this class as
        // owner; the manager receives it through the static setCurrentPlaylist, not through the
        // intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio467024.this);
        builder.key = "Audio467024/playlist_49";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio467024_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467024_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467024_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467024_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467024_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467024_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started last; if the menu is not built yet, refreshAnimating records the request for
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Makes the RecyclerView show the current playlist, restores the saved scroll position, then
     * handles any pending auto-play. With no connected service the pending request is left for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as context, click listener and context
        // menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467024));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack from the launching intent takes precedence over playOnLoad. Example:
            // autoPlayTrack 3 with the service stopped plays track 3 and resets it to -1; if the
            // service is playing, or paused on this same list, nothing is started.
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    // If not playing, or playing a different list,
                    // start playing, otherwise keep playing current track
                    playTrack(autoPlayTrack);
                }
                // Play only once
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    // If not playing, or playing a different list,
                    // start playing, otherwise keep playing current track
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to reset.
                return;
            }
            // Play only once
            playOnLoad = false;
        }
    }

    /**
     * Private preferences that hold the saved shuffle and repeat modes; the list position uses the
     * activity's own preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Absent keys give SEQUENTIAL; valueOf throws IllegalArgumentException for a stored
            // string that names no constant, and this class only stores mode.name().
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are consulted
     * only when readSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Absent keys give OFF; the same valueOf rule applies as for the shuffle mode.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The same fallback chain as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    private void restoreListPosition() {
        // Reads the scroll position saved by saveListPosition in the per-activity preferences,
        // defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are written beside the scroll position
                    // only when a playlist exists.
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
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist to newPlaylist first, so the equality check
        // compares the service's list with the new one. A different list returns early and leaves
        // the service alone. A matching list that is not equal gets the service's current track
        // located in it. Example: the service plays an item at its index 4 that sits at index 7 of
        // the new list, so index 7 is selected in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is on another playlist, so its list and state are left
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise the item is searched in the new list by
                    // identity, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, which isValidIndex
                            // rejects, so no selection is made.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the lists match; resumePosition is reset
            // after the list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Return true if the audio service is playing the current playlist
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        // Before Android M writing system settings needs no runtime grant, so only newer versions
        // query Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device
        // has no phone radio.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // When the refresh item exists its action view is expanded and no pending flag is needed;
        // otherwise refreshAnimating is set so the menu can start the animation once it is built.
        boolean needInvalidate = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needInvalidate = false;
        }
        refreshAnimating = needInvalidate;
    }

    /**
     * Collapses the refresh action view if there is one and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Start playing the given item
     */
    private void playTrack(int itemIndex) {
        // The index is selected in the activity's playlist before the item is read from the
        // adapter, so both must hold the same list. Without a connected service the selection
        // changes but nothing plays. recyclerView must already be set, as onCreate does.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null) {
            // If it is not already, add the playlist to the audio service
            if (audioService != null) {
                // The service gets the activity's playlist and a zero resume position before the
                // play intent, so playback starts from the chosen track's beginning.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                // The play action and class come from the running service, and TRACK_INDEX tells
                // it which track to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // When not bound, the same play intent is used to bind, and onServiceConnected
                // updates the UI once the connection arrives.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Update the player UI to correspond to the playing status
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call; when it is missing, nothing on the player UI
        // changes.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The live state is shown only while the service holds this activity's playlist; any
            // other case shows the idle state below.
            if (audioService != null && serviceHasThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no view is cached or the
                    // text is missing or still no_track, so an error or stream title set by a
                    // broadcast survives.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 means the service has none yet, and the bar and time fall
                    // back to zero.
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    String durationText = "0:00";
                    if (totalDuration != -1) {
                        durationText = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(durationText);
                    // Only while playing, progressUpdater is posted to run one second later, and
                    // it reposts itself every second while playback continues.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call; only user drags seek,
                // and the service is moved only if it still holds this list.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: the bar is disabled and zeroed, play is shown, both times read 0:00,
                // the title becomes no_track and blinking stops.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so rows lose any now-playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the play/pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing is forced false when the service is on another playlist, so exactly one of the
        // two buttons stays visible and it is play.
        playing = (playing && serviceHasThisPlaylist());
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
     * Asks the playlist manager to save the playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.SAVE",
                null, this, Audio467024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467024_playlist.json");
        // The playlist reaches the manager through the static setCurrentPlaylist; the SAVE intent
        // only names the file. The manager answers with PLAYLIST_SAVED.
        Audio467024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for a null url and for a url equal to lastBadHtml; dialog 3 then shows empty stream
     * info instead of fetching.
     */
    private boolean isNewPage(String url) {
        return url != null
                && !url.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and returns
     * a Boolean that is true when any record changed, which makes onPostExecute redraw the list.
     * activity must be set before execute, as cacheConnection does. With a connected audio service
     * it also marks the now-playing item; without one it only checks downloaded and pinned files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist, services
         * and recycler view through it.
         */
        Audio467024 activity;
        AudioCacheService cacheService;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // The service is read once, since onStop clears the activity's field while this runs.
            cacheService = activity.audioCacheService;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if ((activity.playlist != null)
                    && (cacheService != null)) {
                // The cache settings are read once, so a change made while the loop runs does not
                // take effect until the next sync.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItemSelected and playingThisList together decide which single item
                    // gets the live PLAYING, STREAMING or PAUSED state.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // currentItemSelected only matters together with playingThisList, so the item
                    // used here has no effect when the service is on another list. empty() keeps
                    // isSameAs from being given null.
                    if (playingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    // isCancelled is tested before every item, so the cancel issued in onStop ends
                    // the loop early.
                    for (int i = 0; !isCancelled() && i < playlistSize; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Compared against the service's current item, or against the empty
                            // item when the service plays another list.
                            boolean currentItemSelected = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned item with caching off or a missing file gets
                                // setItemFlag(url, false). An unpinned DOWNLOADED item gets
                                // setItemFlag(url, true) if its file is present, and its status
                                // reset to NONE if not.
                                if (cacheItem.pinned) {
                                    boolean cached = (useCache && isCachedFile(cacheItem.fileName));
                                    if (!cached) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (useCache && isCachedFile(cacheItem.fileName));
                                    if (cached) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cache record looked up above and then
                                // decides between starting a queued download and stopping a stale
                                // playback state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (downloadFiles
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingThisList) || (!currentItemSelected))) {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // is not the service's current one is set to STOPPED.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; any other state leaves its record as it is.
                            if (playingThisList && currentItemSelected) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Skips the status update and the changed flag for this item.
                                    continue;
                                }
                                cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no item is treated as now
                    // playing.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < playlistSize; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (useCache && isCachedFile(cacheItem.fileName)) {
                                        // A pinned item whose file is still present needs no
                                        // change.
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                } else {
                                    // Unpinned items that are not DOWNLOADED have no file to
                                    // check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that reaches here changed one record.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * True only for a non-empty name whose path from the cache service exists as a file; a
         * null cache service gives false.
         */
        private boolean isCachedFile(String cachedPath) {
            return cacheService != null
                    && cachedPath != null
                    && cachedPath.length() > 0
                    && new File(cacheService.getItemPath(cachedPath)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean returned by doInBackground; the list is redrawn only when the task was
            // not cancelled, something changed and the activity still has its recycler view.
            Boolean changed = (Boolean) result;
            if ((!isCancelled())
                    && (changed)
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the control bar buttons and the stop button by view id; a null view does
        // nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Start playing a track from the current playlist
                    if (audioService != null) {
                        // The service is given this activity's playlist and told to start at its
                        // current index, or at 0 when there is no playlist, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio467024.this, audioService.getClass());
                        int startPosition = 0;
                        if (playlist != null) {
                            startPosition = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", startPosition);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop only send the action to the service; the UI changes when the
                // STATE_CHANGED broadcast arrives.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio467024.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio467024.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // With the service on this playlist the service moves to the previous track;
                // otherwise only the selection moves and the list is redrawn, without playing.
                case R.id.prev: {
                    if (serviceHasThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio467024.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (serviceHasThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio467024.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, with the toast naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode currentMode = getShuffleMode();
                    String message = getString(R.string.audio_shuffle_is_off);
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        currentMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    setShuffleMode(currentMode, message);
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
                // its own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts and keeps the seek bar, time labels, title,
     * buttons and list rows in step with playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is unbound or holds another playlist,
            // so another list's playback never repaints this screen.
            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the pause button shows, blinking stops and the progress
                    // resets to zero.
                    case Preparing: {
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
                    }
                    // Playing runs the full UI update, which also starts the one-second progress
                    // updates.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused makes the current time blink through the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets progress and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; nothing happens until the seek bar is
                // cached.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; with the service stopped and a title other than
                // no_track showing, the title is blanked instead.
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // The error message replaces the title only when one is sent.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts, installs each loaded or expanded playlist
     * and steers the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same list as the old one, in which case the new list is handed to
                // it below.
                boolean playlistMatchesService = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static getter; a null list leaves
                // the screen as it was.
                Playlist newPlaylist = Audio467024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back, so the mode overrides above reach the file.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Load also updates the player UI and restarts blinking for a paused service.
                    updatePlayerUi();
                    if ((audioService != null)
                            && serviceHasThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatchesService = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Expansion installs the list like a load but does not save it, since the manager
                // was asked to save after expanding, and it does not refresh the player UI.
                Playlist newPlaylist = Audio467024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when the manager hands back no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws for an unknown status string; only ERROR_EXPANDING stops the
                    // refresh animation, and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles binding and unbinding the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose reference yields the service; the checks that
            // follow allow for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;  // Service connected
            updatePlayerUi();
            // A paused service on this playlist makes the current time blink.
            if  ((audioService != null)
                    && serviceHasThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            Playlist servicePlaylist = null;
            if ((playlist != null)
                    && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)
                        && (servicePlaylist.size() != 0)) {
                    // When the service already holds the same non-empty list, the activity adopts
                    // the service's instance so both share its current index and order, and the
                    // adapter is switched to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without a playlist, or with an empty one, is given the activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto-play waits for this connection; autoPlayTrack wins over playOnLoad,
                // and both are reset once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Handles binding and unbinding the AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is set to audio_cache.dat and merges Audio467024_cache.dat into it
            // before the sync starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467024_cache.dat");
            // Each connection starts a new sync task; onStop cancels the one held in cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio467024.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor) {
        // A background color of -1 leaves the control bar as it is; the status bar color is passed
        // to applyThemeColors as the primary color, where -1 again means derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467024_activity_title);

        // The control bar layout is inflated into the music_controls stub; NO_ID leaves the
        // inflated root's own id in place, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause, prev, next, shuffle and repeat buttons all route their clicks to
        // onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean processingTrackInfo = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState; a saved
        // trackInfoItem marks an info fetch that was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                processingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names the track to play once the playlist and service are both ready; -1
        // means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // When the manager is idle, an expandable playlist is requested from it, while a plain one
        // is built here from the resource arrays and shown at once. Example: with the dialog
        // restored the max age is 0, otherwise 86,400,000 ms.
        if (!Audio467024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467024_track_types,
                    R.array.Audio467024_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(((showingTrackInfo || processingTrackInfo)) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // The plain list is built synchronously from the four resource arrays under the
                // same key, with the saved modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio467024.this);
                builder.key = "Audio467024/playlist_49";
                builder = builder.fromResources(
                        this,
                        R.array.Audio467024_track_files,
                        R.array.Audio467024_track_titles,
                        R.array.Audio467024_track_descriptions,
                        R.array.Audio467024_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its answer arrives through the
            // receiver registered in onStart; only a fresh start derives the refresh flags here.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio467024_track_types,
                        R.array.Audio467024_track_files);
                playlistExpandable = needRefresh;
            }
            if (Audio467024_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may replace
        // them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Start binding to the audio service when the activity becomes visible
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT; the three receivers are registered only
            // when not already present.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Usually runs before the service connection arrives, so the idle state shows until
        // onServiceConnected updates it.
        updatePlayerUi();
    }

    /**
     * Stop binding to the audio service when the activity is no longer visible
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio467024_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the sync loop at its next isCancelled check and suppresses its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a completed connection and clears both binding flags.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // audioCacheService is dropped here; the running sync task uses its own copy of the
        // reference.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancel any running track info task.
     */
    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its completion from touching this activity after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference makes any late callback find no service.
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Save the list position when the activity pauses
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshAdapter can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save app state on configuration change
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // On a return to the screen an expandable playlist is rebuilt by the manager: EXPANDED
        // status expands again, SAVED status loads with a one-day max age, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by requestWriteSettings; the
        // grant is read from canWriteSettings rather than from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1)
                        && (pendingPosition != -1)) {
                    // With the grant in place and a request still pending, the flow continues with
                    // the storage permission step.
                    requestStoragePermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The superclass receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with the share icon, or removed when
        // shareOnToolbar is false.
        if (shareOnToolbar) {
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
        // The refresh item is kept only when needRefresh is set, and a refresh requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the playlist is expanded again.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String sharePhrase = "";
                // Example: the service plays a track whose text is "Song" and whose item is
                // remote, giving the listening_to string for "Song" followed by a space and the
                // uri. A no_track text adds nothing, leaving only the uri.
                if ((audioService != null)
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        sharePhrase = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null)
                            && currentItem.isRemote()) {
                        if (sharePhrase.length() > 0) {
                            sharePhrase += " ";
                        }
                        sharePhrase += currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // Without a track in the service, the selected item is described instead.
                    sharePhrase = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the app name when neither source gives text.
                if (sharePhrase.length() == 0) {
                    sharePhrase = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharePhrase);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            // Stop sends the stop action to the service when bound and is always reported as
            // handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 is built once around trackInfoView; onPrepareDialog fills it each time
                // it is shown.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancelling clears the flag, so it
                                // is not reopened after recreation.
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
            }
            case 3: {
                // Progress while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so that it
                // is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * volatile so that a value written by the stream info error callback on another thread is seen
     * by isNewPage on the UI thread; it is kept in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Rows are filled only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream and description each show heading, rule and text
                    // only for non-empty text; otherwise all three are GONE.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineRule != null) {
                            lineRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the fetch for trackInfoItem; each later showDialog(3)
                // starts another one.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // Live streams fetch stream status from their uri, except a uri equal to
                    // lastBadHtml, which shows empty stream info at once.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewPage(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            StreamInfoTask.DownloadListener2 completion = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(infoItem, result);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // becomes lastBadHtml, so isNewPage skips that stream next time.
                                @Override
                                public void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so that cancelling and onDestroy
                            // can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(completion);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(infoItem.uri);
                        } else {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        // For files and assets the completion posts to the UI handler, falls back
                        // to the item's title when the info has none and clears the stream
                        // section.
                        TrackInfoCallback completion = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (info != null) && (info.title.length() > 0)
                                                    ? info.title : infoItem.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened by file descriptor through AssetManager.openFd, with
                        // the playlist folder as prefix when it is non-empty. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(completion);
                            trackInfoTask = assetTask;
                            try {
                                String assetRef = infoItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null)
                                        && !"".equals(folder)) {
                                    assetRef = folder + "/" + assetRef;
                                }
                                assetTask.execute(getAssets().openFd(assetRef));
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the dialog opens with empty
                                // info instead of staying on the progress dialog.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                final Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(infoItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by FileInfoTask.
                            FileInfoTask streamTask = new FileInfoTask(completion);
                            trackInfoTask = streamTask;
                            streamTask.execute(infoItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn.
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Toggled by each blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler that the metadata completions post their dialog updates to.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time from the service and reposts itself after 1000 ms while
            // playing; it stops once playback stops or the service or seek bar is gone.
            if (audioService != null && progressBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Each time BlinkTimer runs this runnable, the current time label is shown or hidden in turn.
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
     * Stops the blinker and makes the time visible again, but only once the label is cached.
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
     * Track index from the launching intent, consumed once by refreshAdapter or
     * onServiceConnected; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ssmm holds the shuffle submenu item and then the repeat one; each submenu gets the entry
        // for the saved mode checked.
        MenuItem ssmm = menu.findItem(R.id.shuffle_mode);
        if (ssmm != null) {
            SubMenu dropDown = ssmm.getSubMenu();
            if (dropDown != null) {
                MenuItem menuItem = dropDown.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        ssmm = menu.findItem(R.id.repeat_mode);
        if (ssmm != null) {
            SubMenu dropDown = ssmm.getSubMenu();
            if (dropDown != null) {
                // OFF and any other mode check repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = dropDown.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            // Menu title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The group id names the action and the item id carries the position; the track
                // info entry is added only for a non-null item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id carries the action.
        // onCreateContextMenu adds groups 1, 2, 3, 4 and 6; the other groups are handled here
        // too. A position of -1 goes to the superclass.
        int requestType = -1;
        // The item id is the playlist position given in onCreateContextMenu.
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 set a ringtone, notification or alarm sound; with write access
                // granted they go to the storage step, otherwise to the write-settings dialog
                // first.
                case 1: {
                    if (ringtoneAllowed) {
                        requestType = 1;
                        if (canWriteSettings()) {
                            requestStoragePermission(requestType, trackNumber);
                        } else {
                            requestWriteSettings(requestType, trackNumber);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        requestType = 2;
                        if (canWriteSettings()) {
                            requestStoragePermission(requestType, trackNumber);
                        } else {
                            requestWriteSettings(requestType, trackNumber);
                        }
                    }
                    break;
                }
                // Remembering the item and showing dialog 3 starts the info fetch in
                // onPrepareDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        requestType = 3;
                        if (canWriteSettings()) {
                            requestStoragePermission(requestType, trackNumber);
                        } else {
                            requestWriteSettings(requestType, trackNumber);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackNumber);
                            if (item1 != null) {
                                // describeTrack wraps its result in the listening_to string, so
                                // the intent carries that text.
                                String sharePhrase = describeTrack(item1);
                                if (sharePhrase.length() == 0) {
                                    sharePhrase = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharePhrase);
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
                // Both groups play the chosen track through playTrack.
                case 14:
                case 15: {
                    playTrack(trackNumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, like stop in the next group, acts only when the chosen row is the current
                // track of the list the service holds.
                case 16: {
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restarts the row's progress at zero: the current track in the service also seeks
                // to 0, and the cache service's saved progress for the uri is reset in either
                // case; the list is redrawn when something changed.
                case 18: {
                    boolean listChanged = false;
                    if ((audioService != null)
                            && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(trackNumber)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                            }
                            listChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live track and plays it once the download
                // finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if ((item1 != null)
                                && item1.isDownloadable()
                                && !item1.type.isLiveStream()) {
                            // A fresh request code from RequestCodes.next keeps this PendingIntent
                            // from being merged with an earlier one, since PendingIntents with
                            // equal intents and request codes are reused.
                            final int requestID = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager prefix and the title when non-empty, so the service
                            // can play without this activity.
                            Intent playContinuation = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackNumber);
                            playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio467024_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            // A second PendingIntent, under its own request code, lets the service
                            // reload the playlist file before playing.
                            Intent loadIntent = Audio467024_PlaylistManager.createLoadIntent(this,
                                    "Audio467024_playlist.json");
                            PendingIntent loadPi = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playContinuation.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    loadPi);

                            PendingIntent pi = PendingIntent.getService(this, requestID,
                                    playContinuation, 0);
                            if (pi != null) {
                                // A bound cache service gets the download with the play
                                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY asks
                                // the service to start on its own.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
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
                // Downloads only, through the bound service or a DOWNLOAD intent with AUTOPLAY
                // false; live streams and non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if ((item1 != null)
                                && item1.isDownloadable()
                                && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackNumber);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are passed to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        // Items whose id is -1 carry no position and go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the request kinds passed by requestStoragePermission, and
        // the track position comes from pendingPosition. A denied or empty result sets
        // nothing.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // An empty result array, which the platform can deliver when the prompt is
                // interrupted, counts as not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 2:
                            setRingtone(pendingPosition,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                            break;
                        case 1:
                            setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                            break;
                    }
                }
                break;
            } default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }
}
