/*
 * Runs an audio playlist screen. It builds a Playlist either straight from resource arrays or
 * through Audio467035_PlaylistManager for expandable lists, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it action intents.
 * State comes back as local broadcasts: AudioServiceReceiver updates the title, seek bar, play and
 * pause buttons and the pause blink, while PlaylistManagerReceiver installs loaded or expanded
 * lists and keeps the service's copy in step through syncServicePlaylist. A bound
 * AudioCacheService and PlaylistCacheTask reconcile per-item cache states, and the context menu
 * handlers download, delete, share, show metadata dialogs, or set a track as a ringtone after the
 * write-settings and storage permission steps. Services are bound and receivers registered in
 * onStart and released in onStop.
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
import android.content.res.AssetManager;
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

/** This is the Activity class for a simple audio player app. */
public class Audio467035 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // =========================================================================
    // Static member fields
    // =========================================================================

    private static boolean firstRun = true;

    /** Helper that decides whether the parent activity is reachable. */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /** Dialog showing the track info. */
    private static final int TrackInfoDialogID = 2;

    /** Progress dialog shown while getting the track info. */
    private static final int GettingTrackInfoDialogID = 3;

    /** Request code for the write settings screen. */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** Permission request codes for the ringtone actions. */
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * These codes must stay distinct from REQUEST_CODE_WRITE_SETTINGS (50), because
     * onActivityResult and onRequestPermissionsResult route on them and pendingRequestCode holds
     * one of them between the settings step and the storage step.
     */
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /** Group ids of the list context menu. */
    private static final class ContextMenuGroup {
        /**
         * The group id picks the action in onContextItemSelected, whose switch uses these
         * constants as case labels, so each value must differ from the others; the item id carries
         * the list position instead.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int METADATA = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int NAVIGATE = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int MARK_PLAYED = 18;
        static final int DELETE = 19;
    }

    // =========================================================================
    // Member fields
    // =========================================================================

    /** Toolbar color swatch selected with toolbar image. */
    private int toolbarColor;

    /** Some text to display in the track text field. */
    private String statusText;

    /** Reference to the service we use for playback. */
    private AudioService playerService;

    /** Receiver to get messages from the player service. */
    private AudioServiceReceiver audioReceiver;

    /** The cache service reference. */
    private AudioCacheService cacheService;

    /** Flag for whether the cache service is bound and available. */
    private boolean cacheBound;

    /** Task that syncs the cache states of the playlist. */
    private PlaylistCacheTask cacheTask;

    /** Receiver for finding when we've set a ringtone. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for the broadcasts from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Broadcast manager to only get local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Layout view with track detail info. */
    private View trackInfoView;

    /** Ref to asynchronous task to get track information. */
    MetadataTask infoTask;

    /** Set while the activity instance is retained for a configuration change. */
    private boolean retainingInstance;

    /** Saved flag for whether we have an expandable playlist. */
    private boolean playlistExpandable;

    /** Flag to start the first track once the playlist and service are ready. */
    private boolean autoPlayPending;

    /** Permission request code of the pending ringtone action. */
    private int pendingRequestCode = -1;

    /** Track index of the pending ringtone action. */
    private int pendingPosition = -1;

    /** List view to show files in recycler view. */
    protected RecyclerView recycler;

    /** Linear layout manager for the recycler view. */
    protected LinearLayoutManager layoutManager;

    /** Saved reference to the refresh menu item. */
    private MenuItem refreshMenuItem;

    /** Flag to say the refresh action is shown in the menu. */
    private boolean needRefresh;

    /** Flag to start the refresh spinner once the menu item exists. */
    private boolean startProgressWhenReady;

    /** Value passed to AppInfo for the default share text. */
    int appNameId = -1;

    /** Ref to the playlist we are showing. */
    private Playlist playlist;

    private TrackInfoLoader cacheTaskRef;

    /** The SeekBar object we are showing. */
    private SeekBar seekBar;

    /** Flag to say we are showing track info. */
    boolean showingTrackInfo;

    /** The text view we use to display the current time in playback. */
    private TextView currentTimeView;

    /** The text view we use to display the total time of playback. */
    private TextView totalTimeView;

    /** The text view we use to display the track title. */
    private TextView trackTitleView;

    /**
     * Overwritten from PodcastPreferences.getPlayerType in every onStart, so this starting value
     * only holds before the first start.
     */
    private PlayerType playerTypePref = PlayerType.STREAM;

    /**
     * Looked up from R.id.play on first use by onCreate or updatePlayPauseButtons and then reused;
     * pauseButton below works the same way with R.id.pause.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * One Toast is created lazily in showToast and reused, so a new message replaces the text of
     * the one already on screen instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and skip buttons, the time and title labels, and an active shuffle
     * or repeat indicator; applyThemeColors replaces this starting value once the toolbar theme or
     * a swatch is known.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for inactive indicators; applyThemeColors starts it equal to primaryColor and then
     * derives it from the toolbar theme when that theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /** Track title from info dialog. */
    String trackTitle;

    /** Track album from info dialog. */
    String trackAlbum;

    /** Track artist from info dialog. */
    String trackArtist;

    /** Track year from info dialog. */
    String trackYear;

    /** Shoutcast data from info dialog. */
    String trackShoutcast;

    /** Track description from info dialog. */
    String trackDescription;

    /** Scroll position in info dialog. */
    int trackInfoScrollY;

    /** A reference to the item we are getting info for. */
    AudioItem pendingItem;

    /** Saved last bad HTML that does not have requested metadata. */
    volatile String lastBadHtml;

    /** Flag to know when the service is bound. */
    private boolean serviceBound = false;

    /** Flag to know when we requested a bind and it's pending. */
    private boolean bindPending = false;

    /** Flag for ringtone support. */
    private boolean ringtoneEnabled = true;

    /** Flag for notification tone support. */
    private boolean notificationEnabled = true;

    /** Flag for alarm tone support. */
    private boolean alarmEnabled = true;

    /** Flag for share support. */
    private boolean shareEnabled = true;

    /** Flag to show the share icon in the action bar. */
    private boolean shareInMenu = true;

    /** Flag to keep track of blinking time display. */
    private boolean blinkState = false;

    /** Handler to post runnables from other threads. */
    private final Handler handler = new Handler();

    /** The cached current screen rotation. */
    private int rotation = -1;

    /** Track index to start playing when the service connects. */
    private int autoPlayTrack = -1;

    // =========================================================================
    // Private methods and overrides
    // =========================================================================

    private String describeItem(AudioItem item) {
        // Builds the share text: the title followed by a parenthesised, comma-separated list of
        // the non-empty artist, album and year. For title T, artist A, album B and no year the
        // name is "T (A, B)"; with only a year Y it is "T (Y)". A remote item gets a space and its
        // uri appended. With no title the uri alone is used, and a null item or an empty uri
        // leaves the name empty before it is formatted into listening_to.
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        // No artist and no album here, so hasYear must be true, because the outer
                        // check required at least one of the three, and the year alone fills the
                        // parentheses.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // No artist but an album: the album opens the list and the year follows
                        // when there is one, giving "T (B, Y)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                name = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Requests the storage permission, then sets the ringtone.
     * @param code The permission request code of the ringtone action.
     * @param position The track index.
     */
    private void requestRingtoneAction(final int code, final int position) {

        // Get ready to help the system request this permission.
        pendingRequestCode = code;
        // Both pending fields are set before any dialog or system prompt, because the answer
        // arrives later in onRequestPermissionsResult, which takes the track from pendingPosition
        // rather than from a parameter.
        pendingPosition = position;

        // See if we have WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {

            // Check if we need to give a reason why we need this.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Give a reason and request permission separately.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Requests with pendingRequestCode, set to code just
                                        // above, so the result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio467035.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining clears the pending action so no later
                                        // permission result or settings return can apply it to
                                        // this track.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly; its answer also
                // lands in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio467035.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        } else {

            // Already have it.
            switch (code) {
                // Maps each request code to its RingtoneManager type; any other code sets nothing
                // but still clears the pending fields below.
                case REQUEST_CODE_RINGTONE: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because, with the permission already held, no result callback follows
            // that would consume them.
            pendingRequestCode = -1;
            pendingPosition = -1;
            return;
        }
    }

    /**
     * Loads the playlist.
     * @param duration Maximum age of the playlist in millisecs.
     */
    private void loadPlaylist(long duration) {
        // Sends a LOAD request for the saved playlist file to Audio467035_PlaylistManager; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
        // the second falls back to expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.LOAD",
                null,
                this,
                Audio467035_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467035_playlist.json");
        // Callers pass 86400000 ms (24 hours), or 0 from onCreate when a track info dialog is
        // showing or being fetched.
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS",
                duration);

        startService(intent);
    }

    /**
     * Class to handle callbacks from getting metadata of a file.
     */
    private class FileMetadataCallback implements TrackInfoCallback {

        /** Caller activity instance. */
        Audio467035 activity;

        /** Item that we requested the metadata for. */
        AudioItem item;

        /**
         * Initializes with a reference to the caller activity.
         * @param activity The instance of the activity.
         * @param item The item for which we are getting metadata.
         */
        FileMetadataCallback(Audio467035 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Executes the callback.
         * @param result The metadata result.
         */
        @Override
        public void onTrackInfo(TrackInfo result) {

            // Make sure we are in the right activity.
            if (activity == null) return;

            // Show the track info: the file's tags as artist, album and year, blank when the file
            // has none (null).
            activity.infoTask = null;
            // Clearing infoTask and pendingItem first marks the fetch as finished, so the progress
            // dialog's cancel listener and onSaveInstanceState no longer see a request in
            // progress.
            activity.pendingItem = null;
            activity.removeDialog(GettingTrackInfoDialogID);
            activity.trackTitle = item.title;
            activity.trackArtist = result != null ? result.artist : "";
            activity.trackAlbum = result != null ? result.album : "";
            activity.trackYear = result != null ? result.year : "";
            // trackShoutcast is emptied so onPrepareDialog hides that section for files; stream
            // results fill it in showTrackInfo instead.
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // showDialog reuses the dialog built in onCreateDialog, and onPrepareDialog refills
            // its views from the fields just set.
            activity.showDialog(TrackInfoDialogID);
        }
    }

    /**
     * Shows track info once we've retrieved any metadata.
     * @param item The AudioItem that we are showing.
     * @param result The metadata result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        // Clear the tracking variables.
        infoTask = null;
        // Cleared at once on the calling thread so the fetch counts as done before the posted
        // runnable runs.
        pendingItem = null;

        // Show the metadata results.
        if (handler != null) {
            // The dialog work is posted to handler, which belongs to the thread that constructed
            // the activity, so the views are touched there whatever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    removeDialog(GettingTrackInfoDialogID);
                    // A null result or the shared empty instance, compared by reference, shows
                    // only the item title; trackShoutcast stays an empty string, so
                    // onPrepareDialog hides the stream section.
                    if (result == null || result == StreamInfo.empty()) {
                        trackTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With song title S the dialog title becomes the item title, two line
                        // separators, then S; when S is empty it stays the item title.
                        trackTitle = result.getSongTitle().length() > 0 ?
                                item.title + separator + separator + result.getSongTitle() :
                                item.title;
                        // The status line reads online for any non-zero status and offline for
                        // zero; the listener counts and the bitrate follow, one line each.
                        text += getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator;
                        text += getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    trackShoutcast = text;
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // their sections hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialogID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE_PREFERENCE for getShuffleMode, and
     * toasts text when it is non-empty. Turning shuffle on reshuffles at once; turning it off only
     * changes the flag, so the current order is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (playerService != null) {
            pl = playerService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity playlist or
                // hasSameOrder is false. This way an instance shared with playlist is not
                // shuffled a second time after the step above.
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, playlistMode.name());
                editor.commit();
            }
        }

        // Display toast if requested.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE tints the button with primaryColor and keeps its current drawable; SEQUENTIAL and
     * any other mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than through its
     * playlist, while the activity's playlist gets the field directly. The name is stored under
     * REPEAT_MODE_PREFERENCE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        // Display toast if requested.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon ending with a primaryColor tint; other values
     * fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back press and outside touch, so callers clear their pending state in
     * both listeners.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog nameDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        nameDialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlay is true and the service
     * holds this activity's playlist, play otherwise, so a service playing another playlist still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlay) {
        boolean playingCurrentAudioList = isPlay && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentAudioList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentAudioList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether a URI differs from the saved last bad value.
     * @param uri The URI string to check.
     * @return Whether we should request the metadata for the URI.
     */
    private boolean hasNewHtml(String uri) {
        // A null uri returns false. Otherwise the uri counts as new unless it equals lastBadHtml,
        // the last stream whose status page failed; onPrepareDialog then skips the request and
        // shows an empty result.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Checks whether the cached file at the given cache path exists.
     * @param path The cache path of the item.
     * @return Whether the cached file is there.
     */
    private boolean isCachedFileAvailable(String path) {
        // Reads cacheService once into a local because onStop can null the field while
        // PlaylistCacheTask calls this from its background thread. A missing service or an empty
        // path gives false before any file check; otherwise the service maps the cache path to a
        // file that must exist.
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track selected.
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service's list differs from the
        // activity's and is not the same playlist as the new one, it returns and leaves the
        // service alone. Otherwise it keeps the service's track selected: the old current index is
        // reused when its item matches the service's current item, else that item is searched by
        // identity and then by uri, so an item with uri U at position 2 gives setCurrentIndex(2).
        // The list then goes to the service with resumePosition 0.
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The callers in PlaylistManagerReceiver assign playlist before calling, so here
                // playlist and newPlaylist are the same object.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item in the service means index -1, which fails
                            // isValidIndex below and leaves the new list's current index
                            // untouched.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the index search failed, so the new list carries the service's
                // actual playback state.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.resumePosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow modifying system settings.
     * @param code The permission request code of the ringtone action.
     * @param position The track index.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {

        // Get ready to help the system request this permission.
        pendingRequestCode = code;
        // The pending fields carry the action across the settings screen; onActivityResult reads
        // them back when REQUEST_CODE_WRITE_SETTINGS returns.
        pendingPosition = position;

        // Give the reason and request permission.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package, so the
                                // user sees this app's write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Apply a new swatch color to the player controls.
     * @param swatchColor The swatch color selected or -1 to select based on toolbar theme.
     */
    private void applyThemeColors(int swatchColor) {

        // With -1 the primary color comes from the toolbar theme; if the theme attribute resolves
        // to 0, primaryColor keeps whatever value it had, starting with its field initializer.
        if (swatchColor == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResource));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary color,
        // computed from primaryColor, whenever the toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResource), primaryColor);
        }

        // Apply the selected color to the items.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Every view is looked up and null-checked, so a layout lacking a control is tolerated.
        // Both indicators get secondaryColor here even when a mode is active; the next
        // updateShuffleIndicator or updateRepeatIndicator call restores the primary tint.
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
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and a phone radio when the type is TYPE_RINGTONE. Each failure shows a long toast; only a
     * full pass starts SetRingtoneService with the item, the playlist folder and the type.
     * getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so only those
     * may be passed.
     */
    private void setRingtoneForItem(int index, int type) {
        boolean mExternalStorageAvailable = isStorageMounted();
        if (mExternalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index, such as -1, leaves item null and ends in the
                // could_not_get_selected_item toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Check if it's a stream.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are only set on devices with a phone radio.
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(Audio467035.this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the total track time as a text view.
     * @param timeStr The time to display.
     */
    private void setTotalTime(String timeStr) {

        // Make sure we have a field set.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        // Update the text label.
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Start playing the indicated track.
     * @param track The track index to play.
     */
    private void playTrack(int track) {
        // The playlist cursor moves first, so the list handed to the service next already has the
        // chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        // The item comes from the adapter; a null from it or a missing service starts nothing,
        // though the playlist cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
            playerService.setAutoResume(false);
            final Intent intent = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", track);
            startService(intent);
            // Nulling trackTitleView makes updatePlaybackUi treat the title as unset and show the
            // service's now-playing text for the new track.
            trackTitleView = null;
            // playerService can still be set after onServiceDisconnected cleared serviceBound; the
            // service is then bound again, and the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Updates the current time display in the text view created for it.
     * @param timeStr The current time text to display.
     */
    private void setCurrentTime(String timeStr) {

        // Make sure we have a field set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        // Update the text label.
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Builds the analytics event name for this activity type.
     * @return The event name, "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the label used in the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        final String labelText;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelText = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return labelText;
    }

    /**
     * Updates our current time seek bar as the track plays.
     */
    private Runnable seekRunnable = new Runnable() {

        // Posted through the seek bar, it reschedules itself every 1000 ms only while the service
        // reports playing, so a pause or stop ends the loop until updatePlaybackUi posts it again.
        @Override
        public void run() {

            // Check if the service has been started.
            if (playerService == null) return;

            // Do the seek bar updates.
            if (seekBar != null) {

                // Get the new position in milliseconds.
                int position = playerService.getPosition();

                // Only draw the position if it's valid, or draw 0 if not.
                if (position != -1) {
                    // Display current position to the user.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // Display zero position to the user.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Do it again in a second if we are playing.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Sets the current track title for the audio player on the UI.
     * @param title The text to display for the current track title.
     */
    private void setTrackTitle(String title) {
        // statusText keeps the last title even when the view is missing; the receivers compare it
        // with the no_track string, and onSaveInstanceState stores it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a service to expand the playlist.
     */
    private void expandPlaylist() {

        // Build the intent we use for launching the intent service.
        final Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio467035_PlaylistManager.class);

        // Hand the playlist settings to the expanding service.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Uses the same key as the resource-built playlist in onCreate; the template also carries
        // the current shuffle and repeat modes so the expanded list starts with them.
        builder.key = "Audio467035/playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The template reaches the manager through setCurrentPlaylist before the intent starts,
        // and the expanded list comes back through getCurrentPlaylist when PLAYLIST_EXPANDED
        // arrives.
        Audio467035_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays are the same ones onCreate passes to fromResources and
        // isExpandable, and SAVE_AFTER_EXPANDING goes with Audio467035_playlist.json, the file
        // loadPlaylist reads.
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467035_track_files);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467035_track_titles);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467035_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467035_track_types);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467035_playlist.json");
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start the service without binding.
        startService(intent);

        // Start the refresh spinner.
        startRefreshSpinner();
    }

    /**
     * Refreshes the playlist view.
     */
    private void refreshPlaylistView() {

        // Check if the view is ready.
        if (recycler == null) return;

        // Create the adapter if there is none.
        if (recycler.getAdapter() == null) {

            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap the playlist in.
            recycler.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio467035));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the state of the list.
        restoreListPosition();

        // Auto-Play Track
        if (playlist != null && playerService != null) {
            // Auto-play needs both the playlist and the service. A start-up index in autoPlayTrack
            // wins over autoPlayPending, and either plays only when the service is stopped or
            // paused on another playlist, so a track paused on this playlist is left alone.
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing played, so the requested track is tried once; whichever
                // of this method and onServiceConnected first sees both playlist and service
                // consumes it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so this returns before the flag reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Passes StreamInfoTask results to the activity: results go to showTrackInfo, which posts the
     * dialog update, and error codes -1 and -3 record the stream in lastBadHtml so later info
     * requests for it skip the status request.
     */
    private class AudioItemCallback implements StreamInfoTask.DownloadListener2 {

        /** Caller activity instance. */
        Audio467035 activity;

        /** Item that we requested the metadata for. */
        AudioItem item;

        /**
         * Initializes with a reference to the caller activity.
         * @param activity The instance of the activity.
         * @param item The item for which we are getting metadata.
         */
        AudioItemCallback(Audio467035 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Executes the callback.
         * @param trackResult The metadata result.
         */
        @Override
        public void onStreamInfo(StreamInfo trackResult) {
            activity.showTrackInfo(item, trackResult);
        }

        /**
         * A status page that could not be read (-1) or understood (-3) becomes lastBadHtml.
         * @param html The stream whose status page failed.
         * @param code The error code.
         */
        @Override
        public void onError(String html, int code) {
            if (code == -1 || code == -3) {
                activity.lastBadHtml = html;
            }
        }
    }

    // =========================================================================
    // Preferences
    // =========================================================================

    private SharedPreferences getPrefs() {
        // Named preferences file for the repeat and shuffle modes; the list position and player
        // state go to getPreferences instead, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * LIST_INDEX_PREF, CURRENT_TRACK_PREF and STATE_PREF live in getPreferences(MODE_PRIVATE),
     * while the two mode keys live in getPrefs(); reading a key from the other store finds
     * nothing.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String STATE_PREF = "playerState";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    /**
     * The stored preference always wins. loadRepeatPref defaults a missing key to OFF, so the
     * playlist, service and OFF fallbacks run only when getPrefs() gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, then the playlist, then the service, then
     * SEQUENTIAL; a missing key already yields SEQUENTIAL from the preference default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf needs the exact enum name written by setRepeatMode; a stored string that names no
     * constant makes it throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }
        return retval;
    }

    /**
     * Same rules as loadRepeatPref, for the name written by setShuffleMode.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retval;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {

        // Get the saved list position setting from the preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. The first fully visible row is stored, with -1 (no
     * row fully visible, or an empty list) stored as 0; the player state name and current index
     * are stored too when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        editor.putString(STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing, so callers that pass this check
     * may use both; otherwise isSamePlaylist compares against the service's list.
     */
    private boolean serviceHasThisPlaylist() {
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Runtime write-settings approval exists only from Android M; earlier versions always return
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does. Both the ringtone menu entry and setRingtoneForItem depend on this.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A title color of -1 leaves the controls' background alone; the detail color goes to
     * applyThemeColors, where -1 means derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int detailTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(detailTextColor);
    }

    /**
     * This interface object tracks the lifecycle of the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after bindService from onStart or playTrack. It stores the service, refreshes the
        // UI, resumes the pause blink, reconciles the two playlists, consumes any pending
        // auto-play and redraws both mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService =
                    (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the playback UI.
            updatePlaybackUi();

            // Start the blinking timer if we have a paused audio clip.
            if (playerService != null && serviceHasThisPlaylist() &&
                    playerService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Push the playlist into the service, or vice-versa if needed.
            if (playlist != null && playerService != null) {
                // If the service already holds a non-empty list for this playlist, the activity
                // adopts the service's instance so both share one object; a different non-empty
                // list in the service is left as it is. An empty or missing service list is
                // replaced by the activity's.
                Playlist pl = playerService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Use the service's instance if it's the same playlist.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setAutoResume(false);
                }
                // Plays unconditionally, unlike refreshPlaylistView, and clears both auto-play
                // flags so the track starts only once.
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
        public void onServiceDisconnected(ComponentName name) {
            // playerService keeps its reference, so playTrack can still reach the service and
            // binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its cache files and starts a PlaylistCacheTask to
     * reconcile item states; onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Tell the service which cache files to use.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467035_cache.dat");
            // A new task runs on every connect, and its reference replaces any earlier one in
            // cacheTask.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio467035.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTaskRef = null;
        }
    };

    /** Class for receiving broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five service broadcasts registered in onStart. The playlist check applies to
         * every action, so while the service plays another playlist this screen's title, seek bar
         * and buttons stay as they are.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we aren't playing this playlist, ignore all other broadcasts.
            if (!serviceHasThisPlaylist()) return;
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on any other
                // string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Show the track information.
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop animation.
                        stopBlink();
                        // Reset seek bar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Reset seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update the play and stop buttons.
                        updatePlayPauseButtons(false);
                        // Stop animation.
                        stopBlink();

                        // The title is blanked only when it shows something other than the
                        // no_track text, so an idle label is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();

                        // Update the play and stop buttons.
                        updatePlayPauseButtons(true);

                        // Stop animation.
                        stopBlink();

                        break;
                    }
                    case Paused: {
                        // Update the play and stop buttons.
                        updatePlayPauseButtons(false);

                        // Start animation.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Redraw the list to show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Broadcast positions are applied only once updatePlaybackUi has found the seek
                // bar, since onStop sets it to null.
                if (seekBar != null) {
                    // Update the Seek Bar position.
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped becomes
                // empty unless the label already reads no_track, so a label showing "Song" is
                // cleared on stop, while an idle label takes the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Replace the current track info with the error message.
                final String message =
                    intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Class for receiving broadcasts from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do in the UI.
            }
            else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown.
            }
        }
    }

    /** Class to handle playlist manager broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's results: LOADED and EXPANDED install the list the manager holds,
         * NOT_LOADED falls back to expanding, and both EXPANDED and an expand error stop the
         * spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous list;
                // a service with no list at all also counts as current.
                boolean isCurrent = playerService != null &&
                    (playerService.getPlaylist() == null ||
                            playerService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap: when the preferences are unavailable,
                // getRepeatMode and getShuffleMode fall back to the old playlist, and those values
                // are copied onto the new one.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pl = Audio467035_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Always save the playlist in case we get killed.
                    savePlaylist();

                    // If the service plays this playlist, hand it the loaded one.
                    if (isCurrent) {
                        // syncServicePlaylist skips the hand-over when the service's list is not
                        // the same playlist as the new one; this step still hands it over when the
                        // service was on the previous list or had none.
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (playerService != null && serviceHasThisPlaylist() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays;
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = playerService != null &&
                    (playerService.getPlaylist() == null ||
                            playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pl = Audio467035_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service plays this playlist, hand it the expanded one.
                    if (isCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }
                }
                // Stopped whether or not the manager returned a list.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = intent.getStringExtra(
                        "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Expand failed.
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // =========================================================================
    // Interface implementations
    // =========================================================================

    /**
     * Plays the track the user clicked in the list.
     * @param position The list position.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle when the user clicks on one of the buttons.
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {

            // Without a service the transport buttons do nothing; play, pause and stop are sent as
            // start-service intents built from the service's own action strings.
            if (playerService == null) {
                return;
            }

            // Hand the playlist to the service and play the current track.
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
            final Intent intent = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            // Starts at the playlist's current index, or 0 with no playlist, in which case the
            // list handed over above is null too.
            intent.putExtra(
                    "com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(
                    "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
                    0);

            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {

            if (playerService == null) {
                return;
            }

            // Send pause to the service.
            final Intent intent = new Intent(
                    playerService.getPauseAction(),
                    null,
                    this,
                    playerService.getClass());

            startService(intent);
        } else if (id == R.id.stop) {

            if (playerService == null) {
                return;
            }

            // Send stop to the service.
            final Intent intent = new Intent(
                    playerService.getStopAction(),
                    null,
                    this,
                    playerService.getClass());

            startService(intent);
        } else if (id == R.id.prev) {

            // When the service plays this playlist the skip goes through the service; otherwise
            // only the local cursor moves and the list is redrawn to show it, with no playback
            // started.
            if (serviceHasThisPlaylist()) {
                final Intent intent = new Intent(
                        playerService.getPreviousAction(),
                        null,
                        this,
                        playerService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (serviceHasThisPlaylist()) {
                final Intent intent = new Intent(
                    playerService.getNextAction(),
                    null,
                    this,
                    playerService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggle the shuffle mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on SHUFFLE
            // or SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Toggle the repeat mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Create the context menu.
     * @param menu The context menu sub-menu or context menu.
     * @param position The list position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position and its group a ContextMenuGroup value, which
        // is how onContextItemSelected finds both track and action. An invalid position gives an
        // empty menu; a null item drops the track-info entry and uses the generic header.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        ContextMenuGroup.METADATA,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same check setRingtoneForItem applies to
            // TYPE_RINGTONE.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(ContextMenuGroup.RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroup.NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroup.ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(ContextMenuGroup.SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on the selected context menu item.
     * @param item The selected menu item.
     * @return True if handled, otherwise the result of the super version.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in onCreateContextMenu, and the group id picks
        // the action. An id of -1 and unknown groups go to the super class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ContextMenuGroup.METADATA: {
                    if (playlist != null) {
                        AudioItem metaItem = playlist.getItem(position);
                        if (metaItem != null) {
                            // The fetch itself starts in onPrepareDialog for
                            // GettingTrackInfoDialogID, which reads the pendingItem set here.
                            pendingItem = metaItem;
                            showDialog(GettingTrackInfoDialogID);
                        }
                    }
                    break;
                }
                // PLAY has no break, so it falls through to NAVIGATE and both play the chosen
                // track.
                case ContextMenuGroup.PLAY: {
                }
                case ContextMenuGroup.NAVIGATE: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ContextMenuGroup.DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items qualify; any other item is ignored
                        // without a message.
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntent.getService hands back an existing token when the
                            // request code and intent match, and extras are not compared, so
                            // shared codes would merge unrelated play or load requests.
                            int pendingId = RequestCodes.next();
                            Playlist listref = playlist;
                            String title = selectedItem.title;
                            // The play request targets AudioService directly and carries the track
                            // index, player type 0, the playlist id, the manager's prefix, the
                            // title when present, and a PendingIntent for loading
                            // Audio467035_playlist.json.
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev180329.app893586.audio.action.PLAY",
                                    null,
                                    Audio467035.this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
                                    0);
                            if (listref != null) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                        listref.id);
                            }
                            String prefix = Audio467035_PlaylistManager.getPrefix();
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio467035_PlaylistManager
                                    .createLoadIntent(this, "Audio467035_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, pendingId, playIntent, 0);
                            // With the cache service bound the download starts directly with the
                            // play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // and the same PendingIntent starts the cache service.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // Let the cache service start the download.
                                    Intent intent = new Intent(
                                            "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroup.DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Same bound-or-intent split as above, but with AUTOPLAY false and no
                            // PendingIntent, so nothing plays afterwards.
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                // Let the cache service start the download.
                                Intent intent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroup.CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; unlike download and delete it has
                    // no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.PAUSE: {
                    // Ignore if not running this playlist.
                    if (playerService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(playerService.getPlaylist());
                        // Sent only when the service plays this playlist and position is its
                        // current track; choosing it on any other row does nothing.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    playerService.getPauseAction(),
                                    null,
                                    this,
                                    playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.STOP: {
                    // Ignore if not running this playlist.
                    if (playerService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(playerService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    playerService.getStopAction(),
                                    null,
                                    this,
                                    playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.MARK_PLAYED: {
                    // This local needRefresh shadows the field of the same name and only decides
                    // whether the list is redrawn; the menu flag is untouched.
                    boolean needRefresh = false;
                    if (playerService != null && playlist != null) {
                        boolean samePlaylist =
                                playlist.isSamePlaylist(playerService.getPlaylist());
                        // Rewind the current track in the service.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(
                                        playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        }
                        // Otherwise only reset the saved position.
                        else if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case ContextMenuGroup.DELETE: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            // Deletes the cached copy by uri; without a bound service a DELETE
                            // intent starts the cache service to do it.
                            if (cacheService != null) {
                                cacheService.deleteCached(deleteItem.uri);
                            } else {
                                // Let the cache service delete the file.
                                Intent intent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroup.RINGTONE: {
                    if (ringtoneEnabled) {
                        // Write-settings approval comes first and requestRingtoneAction then asks
                        // for storage; without approval the settings screen opens and
                        // onActivityResult resumes the same request.
                        if (canWriteSettings()) {
                            requestRingtoneAction(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case ContextMenuGroup.SHARE: {
                    Intent intent = null;
                    String title = "";
                    if (shareEnabled) {
                        // Builds plain-text share text for the row; a missing playlist or item
                        // shows a toast and leaves intent null, so no share activity starts.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                title = describeItem(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio467035.this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                default: {
                    // Unknown groups go to the super class, while every handled group returns true
                    // below.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // =========================================================================
    // Activity life cycle
    // =========================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467035_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the view, wires the controls, restores dialog and menu state, then picks the playlist
     * source: a load or expand through the manager, or a list built straight from the resource
     * arrays. Service binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use local broadcasts to talk to the services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467035_activity_title);

        // Find the music controls and show them if needed.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the music_controls layout on the inflated view instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect the audio button handlers.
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

        // Hook it up for tracks.
        ImageButton preButton = (ImageButton) findViewById(R.id.prev);
        if (preButton != null) {
            preButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Hook it up for modes.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler is used without null checks here and in several handlers, so the layout must
        // contain R.id.recycler.
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Get the value used for the default share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Initialize the state.
        boolean gettingTrackInfo = false;
        // These keys must match those written in onSaveInstanceState, including LastBad7Html; a
        // saved pendingItem means a metadata fetch was in progress.
        if (savedInstanceState != null) {

            // Restore the track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore other properties.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we should auto-play a track.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index is played once both the playlist and
            // the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set the playlist if it's not being loaded or expanded.
        if (!Audio467035_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable decides from the track types and files whether the manager must build
            // the list.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio467035_track_types,
                    R.array.Audio467035_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 when a track info dialog is showing or being fetched, otherwise
                // 86400000 ms (24 hours).
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {

                // Build a playlist from the passed in resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key as expandPlaylist; fromResources reads the four parallel arrays of
                // files, titles, descriptions and types.
                builder.key = "Audio467035/playlist_52";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio467035_track_files,
                        R.array.Audio467035_track_titles,
                        R.array.Audio467035_track_descriptions,
                        R.array.Audio467035_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // The list exists now, so it is shown at once; auto-play still waits for the
                // service in refreshPlaylistView or onServiceConnected.
                refreshPlaylistView();
            }
        } else {

            // For new activities, check whether the playlist is expandable.
            if (savedInstanceState == null) {
                // Only a fresh activity recomputes these; a recreated one keeps the values read
                // from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467035_track_types,
                    R.array.Audio467035_track_files);
                needRefresh = playlistExpandable;
            }

            // Re-start the refresh spinner if requested.
            if (Audio467035_PlaylistManager.isExpanding(this)) {
                // The manager is mid-expand, so the spinner restarts; before the menu exists this
                // only sets startProgressWhenReady.
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content banner ad.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the screen rotation.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Apply the colors of the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves the current playlist to disk.
     */
    private void savePlaylist() {
        // Hands the current list to the manager with setCurrentPlaylist, then starts a SAVE for
        // the same file loadPlaylist reads; the PLAYLIST_SAVED reply needs no action.
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.SAVE",
                null,
                this,
                Audio467035_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467035_playlist.json");
        Audio467035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per dialog id until removeDialog drops it; the content is filled on every show
        // in onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case GettingTrackInfoDialogID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and clears pendingItem, so no info
                                // dialog follows and onSaveInstanceState has no pending item to
                                // save.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GettingTrackInfoDialogID);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            case TrackInfoDialogID: {
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // fields and the scroll view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths clear showingTrackInfo, so the dialog
                                        // is not treated as open when state is saved.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                dialog = builder
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // Load the options from the menu configuration XML.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // See if there is a share icon and show it in the toolbar.
        if (shareInMenu) {
            // shareInMenu pins the share action to the toolbar with its icon; otherwise the share
            // item is removed from the menu.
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

        // Our refresh menu item.
        if (needRefresh) {
            // refreshMenuItem is kept for startRefreshSpinner and stopRefreshSpinner; while it is
            // null they only track the pending flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner started before the menu existed left startProgressWhenReady true, so it is
            // started now that the item is found.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // returns to it when the expanded list is shown.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }
            case R.id.share: {
                String info = "";
                String title = "";
                // Share text prefers the service's now-playing text plus the remote uri; without a
                // track in the service it describes the playlist's current item, and failing both
                // it names the app.
                if (playerService != null &&
                        playerService.hasTrack()) {
                    title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    info = describeItem(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio467035.this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                retval = true;
                break;
            }
            // The shuffle items leave retval false, so after the mode change the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items apply only with a playlist; otherwise retval stays false and super
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }
            case R.id.stop: {
                if (playerService != null) {
                    final Intent intent = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());

                    startService(intent);
                }
                retval = true;
                break;
            }
        }

        if (!retval) {
            return super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the shuffle state for the options list.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int mode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(mode);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat state for the options list.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        mode = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        mode = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        mode = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        mode = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(mode);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each step
     * guarded so a repeated start does not bind or register twice; onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the global player type preference.
        playerTypePref = PodcastPreferences.getPlayerType(Audio467035.this);

        // Bind to the audio service.
        if (!serviceBound && !bindPending) {
            // bindPending blocks a second bind while one is outstanding; onStop resets it together
            // with serviceBound.
            bindPending = true;
            final Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
                0);
            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, true when the bind request was
            // accepted, and cacheConnection sets it again when the service connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state change status from the service.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                        "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive messages from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service known yet this shows the idle state; onServiceConnected refreshes the UI
        // again.
        updatePlaybackUi();
    }

    /**
     * This updates the playback UI based on information from the service.
     */
    private void updatePlaybackUi() {

        // Make sure we have a field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The seek bar is looked up on every call because onStop clears it. Without the
            // service playing this playlist everything resets to idle: a disabled bar, 0:00 times,
            // the play button, the no_track title and no blink.
            if (!(playerService != null && serviceHasThisPlaylist())) {
                seekBar.setEnabled(false);

                // Update the UI.
                seekBar.setProgress(0);

                // Update the play and stop buttons.
                updatePlayPauseButtons(false);

                // Update the current time.
                setCurrentTime("0:00");

                // Update the total time.
                setTotalTime("0:00");

                // Reset the track title text now that we know the player is gone.
                setTrackTitle(getString(R.string.no_track));

                // Stop animation.
                stopBlink();

                // Update the adapter.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The seek bar's max is the service duration, and the position and time labels use
                // the same units.
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // Only set the title if we don't have an existing view,
                    // or if we now have better non-default track title info.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // Show the current position.
                    int position = playerService.getPosition();
                    if (position != -1) {
                        // Display current position to the user.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Display zero position to the user.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Show the current total time.
                    int duration = playerService.getDuration();
                    String durationStr = "0:00";
                    // A duration of -1 shows 0:00 instead of formatting a negative value.
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationStr);

                    // Update the time every second while playing.
                    if (playerService.isPlaying()) {
                        // Starts the seekRunnable loop, which ends itself when playback stops.
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags move the service only while it plays this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (serviceHasThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 match the ones passed by requestRingtoneAction. The track index
        // comes from pendingPosition, not from the result. An empty grantResults means the
        // request was cancelled.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including those passed to super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The settings screen returns no verdict, so canWriteSettings is checked again;
                // with approval the stored action moves on to the storage step, without it the
                // action is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestRingtoneAction(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Task that updates the cache states of the playlist items.
     */
    final class PlaylistCacheTask
            extends AsyncTask {

        /** Caller activity reference. */
        Audio467035 activity;

        /**
         * Syncs the cache states with the cache settings and the player.
         * @param params Unused.
         * @return A boolean saying whether any item changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Works on snapshots of the activity's playlist and cacheService, which must both be
            // present. It reconciles each cached item's pin flag and state with the cache settings
            // and, with a service, with what is playing, and returns whether anything changed for
            // onPostExecute.
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean keepCacheSetting = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {

                    boolean isCurrent = playlist.isSamePlaylist(
                            activity.playerService.getPlaylist());

                    // When the service plays another playlist, streamItem is the empty item, so no
                    // row counts as current.
                    AudioItem streamItem = isCurrent ?
                            activity.playerService.getCurrentItem() : AudioItem.empty();

                    // Check the current playlist for cached or pending files.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;

                        // Get the item and its URI.
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isItemCurrent = audioItem.isSameAs(streamItem);

                        // If we have this file in the cache, check its status.
                        if (cacheService.containsItem(uri)) {
                            CacheItem item = cacheService.getCacheItem(uri);

                            // A pinned item loses its flag when caching is off or its file is
                            // gone.
                            if (item.pinned) {
                                if (!keepCacheSetting ||
                                        !activity.isCachedFileAvailable(item.fileName)) {
                                    cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCacheSetting && activity.isCachedFileAvailable(item.fileName)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued items are downloaded only with auto-download on, and only the
                            // downloadable, non-live ones.
                            if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is not the
                                // service's current item on this playlist is reset to STOPPED.
                                if (!isCurrent || !isItemCurrent) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update the item status based on what the service is doing.
                        if (isCurrent && isItemCurrent) {
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; a stopped service leaves it
                            // unchanged.
                            if (activity.playerService.isPlaying()) {
                                cacheService.setItemStatus(uri,
                                        activity.playerService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.playerService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Same as above, less the player service.
                    int size = playlist.size();
                    // Without a service only the pin and downloaded checks run; a pinned item
                    // whose file is still kept skips to the next row without counting a change.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;

                        // Get the item and its URI.
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        // If we have this file in the cache, check its status.
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                if (!keepCacheSetting ||
                                        !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCacheSetting && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled () {
        }

        /**
         * Redraws the list if any item changed.
         * @param result Whether any item changed.
         */
        @Override
        protected void onPostExecute(Object result) {

            // If we didn't get cancelled, do the post processing.
            if (!isCancelled() && (Boolean) result && activity.recycler != null) {

                // Redraw the screen if any items were affected.
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking of the time display and shows it again.
     */
    private void stopBlink() {
        // Stopping the timer alone could leave the label hidden mid-blink, so it is forced
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Timer to blink the audio time on pause. */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick sets visibility from the old blinkState and then flips it, so the
                    // label alternates shown and hidden while paused.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Writes the keys onCreate reads back: the metadata fetch in progress, the info dialog
     * contents and scroll, the last bad stream, and the menu and title flags.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save trackInfo stuff.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        // Save the other stuff.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Called on every showDialog. For the info dialog it fills each section from the track fields,
     * hiding any that are null or empty. For the progress dialog it starts the fetch for
     * pendingItem: a stream status request, an asset or file tag read, or an immediate empty
     * result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TrackInfoDialogID: {

                // Show the track info if requested.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    View separator;
                    View heading;

                    // Get the title.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackTitle != null && trackTitle.length() > 0) ?
                                    trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Get the artist if not empty.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Get the album if not empty.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Get the year if not empty.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Get the Shoutcast metadata.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Get the description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when the description shows, and is
                            // posted so it runs after the new text is laid out.
                            final ScrollView scroll = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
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
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GettingTrackInfoDialogID: {

                // Launch a metadata request and save the item that we're
                // getting the metadata for.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream whose status page failed before, recorded in lastBadHtml, skips the
                    // request and shows an empty result at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener2 callback = new AudioItemCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            StreamInfo emptyResult = StreamInfo.empty();
                            showTrackInfo(item, emptyResult);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new FileMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask getAssetTask = new AssetInfoTask(callback);
                            this.infoTask = getAssetTask;
                            try {
                                AssetManager assetManager = getAssets();
                                String audioUri = item.uri;
                                // Asset paths get the playlist folder prefix when one is set, so
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; playlist must
                                // be non-null here.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    audioUri = folder + "/" + audioUri;
                                }
                                AssetFileDescriptor afd = assetManager.openFd(audioUri);
                                getAssetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // Can't read the asset, so show the dialog without metadata.
                                e.printStackTrace();
                                // infoTask and pendingItem are cleared as for a finished fetch,
                                // and the dialog update is posted so it runs after this prepare
                                // call returns.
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
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            this.infoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed once this call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GettingTrackInfoDialogID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist.
        if (playlistExpandable) {
            // Only expandable lists act here: the ad is refreshed, a last EXPANDED status
            // re-expands, a last SAVED status reloads the file with the 24-hour max age, and other
            // statuses do nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio467035_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stop any metadata tasks if we have.
        if (infoTask != null) {
            // Cancels any metadata fetch and drops the service reference; unbinding already
            // happened in onStop.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        playerService = null;

        stopBlink();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Handles the stop lifecycle event. */
    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache task, unbinds both services, unregisters the receivers, and drops view
        // references that are looked up again later.
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable &&
                !Audio467035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the audio cache task if running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Stop listening to the audio service.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // setTrackTitle and updatePlaybackUi find these views again on their next call.
        trackTitleView = null;

        seekBar = null;

        // Stop any refresh spinner that might still be there.
        stopRefreshSpinner();
    }

    /**
     * Saves the list state when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position.
        saveListState();

        // retainingInstance is cleared on each pause and set in
        // onRetainCustomNonConfigurationInstance, which runs after pause during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the spinner while the playlist expands in the background.
     */
    private void startRefreshSpinner() {
        // Without a menu item yet, startProgressWhenReady stays true so onCreateOptionsMenu
        // starts the spinner later. Once started it goes back to false.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Remove the spinner as the playlist expand completes in the background.
     */
    private void stopRefreshSpinner() {
        // Clearing startProgressWhenReady also cancels a spinner that was still waiting for the
        // menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
