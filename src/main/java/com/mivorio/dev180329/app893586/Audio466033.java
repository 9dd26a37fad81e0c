/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio466033_PlaylistManager. The manager's broadcasts hand a list back through its static
 * current playlist, and PlaylistManagerReceiver then syncs that list into the service and the
 * adapter. AudioServiceReceiver mirrors player state onto the screen, but only while the service
 * holds this playlist. Services and receivers are attached in onStart and released in onStop, and
 * shuffle and repeat modes persist in SharedPreferences, where saved values win over the
 * playlist's own.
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
 * audio activity
 */
public class Audio466033 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // maximum age of the saved playlist before a fresh one is loaded
    private static final int PLAYLIST_CACHE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult switches on it. It is kept apart from the CONTEXT_SET_* values 1 to 3,
     * which are reused as runtime permission request codes, so the two result paths never answer
     * each other's requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateContextMenu passes the track index as the item id and one of
     * these as the group, so onContextItemSelected recovers the action from getGroupId() and the
     * track from getItemId(). The three sound-type groups also serve as request codes for
     * requestPermissions, which is why onRequestPermissionsResult switches on the same constants;
     * changing their values changes both paths at once.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Groups for the cache and single-track actions; each selects a branch in
     * onContextItemSelected that downloads, cancels, deletes, plays, pauses, stops or rewinds the
     * track whose index is the menu item id.
     */
    private static final int CONTEXT_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_CACHE_FILE = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;
    private static final int CONTEXT_CACHE_PLAY = 14;
    private static final int CONTEXT_PLAY_SINGLE = 15;
    private static final int CONTEXT_PAUSE_SINGLE = 16;
    private static final int CONTEXT_STOP_SINGLE = 17;
    private static final int CONTEXT_REWIND_SINGLE = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. They live in a separate id space from the context-menu groups, so sharing the
     * value 2 with CONTEXT_SET_NOTIFICATION causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;                 // main track info dialog
    private static final int SHOW_PROGRESS_DIALOG = 3;              // spinning wait dialog while track info is fetched

    // keys for retained state
    private static final String STATE_KEY_CURRENT_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's own getPreferences store. saveListPosition writes the list index, the
     * playlist's player state name and the current track; restoreListPosition reads back only the
     * list index.
     */
    private static final String STATE_KEY_PLAYER_STATE = "playerState";

    private static boolean sEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction;          // if refresh button is available
    private boolean playlistExpandable;         // if should build playlist page on activity start
    private boolean progressStartPending;       // if progress wheel should start when refresh button available
    private boolean autoPlayPending;            // if the first track should start once the playlist is ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false by onPause.
     */
    private boolean retainingConfig;

    /**
     * Feature switches: the four *Allowed flags decide both which context-menu entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on a chosen entry, and
     * shareMenuVisible decides whether the options menu keeps its share item.
     */
    private boolean shareMenuVisible = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Created on the thread that constructs the activity, the main thread, so it uses that looper;
     * showTrackInfo and onPrepareDialog post dialog changes through it so they run on the UI
     * thread after the current callback returns.
     */
    private final Handler mainHandler = new Handler();

    private MenuItem refreshMenuItem;
    /**
     * One Toast is kept and reused, so a new showToast replaces the text of the toast already on
     * screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private View trackInfoView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitleText. It is compared with the no_track string to tell
     * whether that message is showing, and it is saved and restored through the instance state
     * bundle.
     */
    private String statusText;

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it from
     * AppInfo, and both share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameId = -1;
    /**
     * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState captures it from
     * the live view and onPrepareDialog scrolls back to it after recreation. Every newly fetched
     * dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. setTrackInfoFields and the TrackInfoCallback in
     * onPrepareDialog fill these, onPrepareDialog shows each non-empty one under its heading, and
     * they round-trip through the instance state bundle so a recreated activity can redraw the
     * dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be showing; cleared by its OK button or by
     * cancelling it. onPrepareDialog fills the dialog only while it is set, and onCreate uses it
     * to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched, or null when no fetch is running. It is saved as a
     * Parcelable, and a non-null value on restore makes onCreate treat track info as being
     * restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it;
     * each result path sets it back to null.
     */
    MetadataTask trackInfoTask;

    /**
     * The activity's playlist. After onServiceConnected adopts the service's copy it can be the
     * very object the service holds, so a current-index change made on either side is seen by
     * both.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Uri of the last stream whose status lookup failed. hasChangedHtml compares against it so the
     * same url is not looked up again; it is saved under the key LastBad7Html. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences in every onStart, so a changed setting is picked up the
     * next time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // for receiving broadcasts from audio playback service
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for SetRingtoneService results. Like the other two receivers it is created and
     * registered in onStart and unregistered and set to null in onStop, so null means not
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sync task started by cacheServiceConnection; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the first connection is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * audioCacheService is set on connection and cleared in onStop. cacheBound first holds
     * bindService's return value in onStart and is set true again on connection, so it is true
     * while a binding exists or is expected.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Looked up lazily and kept; updatePlayPauseButtons always shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * accentColor colours the active controls and tintColor the inactive indicators. Both start as
     * a translucent white in ARGB form until applyThemeColors derives them from the toolbar theme
     * or the supplied app colour.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Obtained in onCreate; all three receivers are registered on this local manager, so they only
     * hear broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;

    /**
     * Remember a ringtone request while the user answers a permission dialog or visits the
     * write-settings screen; -1 means nothing is pending. Every branch that ends the request
     * resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played and
     * cleared once both the playlist and the service are available.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // monitor service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. It captures the service, redraws the
        // transport controls, reconciles the two playlists and only then performs any pending
        // autoplay, so the autoplay finds a service that already holds this activity's list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the null checks that follow
            // cover a reference that yields nothing.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // update the seekbar's max and current values, play button etc
            updateSeekBar();

            // player is paused on this playlist, so blink the time label
            if ( audioService != null && serviceHasThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startTimeBlink();
            }

            // if our playlist isn't null and we have access to AudioService...
            if ( playlist != null && audioService != null ) {
                // When the service already holds a non-empty list that isSamePlaylist matches, the
                // activity adopts the service's object so both share one list and its current
                // index. A non-empty list from another playlist is left alone, and only an empty
                // or missing service list is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // service's playlist isn't null or empty
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            // The adapter is pointed at the adopted object so the rows read the
                            // same list the service advances.
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    // give service up-to-date copy of playlist
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // a track was requested by the launching intent
                if ( pendingAutoPlayTrack >= 0 ) {
                    // A launch-intent track takes priority over autoPlayPending. Here it plays
                    // whatever the service state, unlike refreshPlaylistAdapter, which first
                    // checks that the service is stopped or paused on another list; both flags are
                    // cleared so a later reconnection does not start it again.
                    playTrackAt( pendingAutoPlayTrack );
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending ) {
                    playTrackAt( 0 );
                    autoPlayPending = false;
                }
            }

            // initialise playlist's shuffle and repeat state...
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called by the system when the bound service's process goes away; only serviceBound
            // is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service prepares its cache files and then launches a CacheSyncTask that
     * reconciles each playlist item's cache entry with the files present and the player's state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared file is selected first, then this activity's file is passed to
            // mergeCacheFile.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Both file calls run before the sync task is created, so the task reads entries after
            // the merge.
            audioCacheService.mergeCacheFile("Audio466033_cache.dat");
            // A new task is made on each connection because an AsyncTask can execute only once;
            // owner is set before execute since doInBackground reads the activity's fields through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio466033.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoLoader is dropped along with the cache binding.
            trackInfoLoader = null;
        }
    };

    /** controller for making time label blink while paused */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time label and then flips blinkVisible; since the flag
        // starts false, the first tick after start hides the label. resetTimeDisplay stops the
        // timer and forces the label visible again.
        @Override public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /*
    ** runnable that moves track progress indicator, if player is still playing.
    */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seekbar's handler; each run copies the service position onto the seekbar and
        // time label and reposts itself after 1000 ms while the service reports playing. Once
        // playback stops it stops reposting, and a later updateSeekBar starts it again. After
        // onStop clears seekBar a run does nothing and does not repost.
        @Override public void run() {
            if ( audioService != null ) {
                // move progress indicator
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else {
                        // -1 means the position is unknown; setProgress clamps it to the bar's
                        // minimum of 0 and the label shows 0:00.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00");
                    }
                    if (audioService.isPlaying()) {
                        // reschedule runnable
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title it yields the title, then the non-empty
     * artist, album and year in brackets separated by commas, then the uri if the item is remote:
     * title T, artist A, empty album and year Y give "T (A, Y)". With no title only the uri is
     * used, without extras. The label is then inserted into the listening_to string, so a null
     * item still produces that string around an empty label.
     */
    private String buildTrackLabel(
            AudioItem item
    ) {
        String label = "";
        if ( item != null ) {
            label = item.title;
            // A missing or empty title switches to the uri, and the extras are skipped in that
            // case.
            if ( label == null || label.length() == 0 ) {
                // no title, so use the item's uri if it has one
                label = "";
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    label = item.uri;
                }
            }
            else {
                // track title is OK; now get extras
                String extra1 = item.artist;
                String extra2 = item.album;
                String extra3 = item.year;
                boolean hasExtra1 = extra1 != null && extra1.length() > 0;
                boolean hasExtra2 = extra2 != null && extra2.length() > 0;
                boolean hasExtra3 = extra3 != null && extra3.length() > 0;

                // if has any extras, add to title after (), separated by ,
                if ( hasExtra1 || hasExtra2 || hasExtra3 ) {
                    label += " ("; // start of extras

                    if ( hasExtra1 ) {
                        label += extra1;
                        if ( hasExtra2 ) {
                            label += ", " + extra2;
                        }
                        if ( hasExtra3 ) {
                            label += ", " + extra3;
                        }
                    }
                    else if ( hasExtra2 ) {
                        label += extra2;
                        if ( hasExtra3 ) {
                            label += ", " + extra3;
                        }
                    }
                    else if ( hasExtra3 ) {
                        label += extra3;
                    }

                    label += ")"; // end of extras
                }

                // now add the shareable uri if available
                if ( item.isRemote() ) {
                    // The space is added only when some text precedes the uri.
                    if ( label.length() > 0 ) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        return getString( R.string.listening_to, label );
    }

    /*
    ** ask user permission if required, and then set ringtone.
    */
    private void requestPermissionThenSet(
            int requestCode,
            int trackIndex
    ) {
        // Stored first because every later step may run from a callback: the rationale dialog,
        // onRequestPermissionsResult (which receives requestCode, one of the CONTEXT_SET_* groups)
        // or onActivityResult. With the permission already granted the sound is set straight away
        // and the pending values are cleared at the end.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check whether we can write external storage
        int havePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // write external storage permission not yet available...?
        if ( havePermission != PackageManager.PERMISSION_GRANTED ) {
            // check whether we should show an explanation
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // show an explanation to the user; request the permission if they agree

                String title = getString( R.string.file_save_permission_request );
                // Shown when the system says the user should see a rationale. The same listener
                // handles OK and Cancel, so which tells them apart: only BUTTON_POSITIVE requests
                // the permission, anything else drops the pending request.
                showConfirmDialog(title,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still holds the group constant here, so
                                    // onRequestPermissionsResult can map the answer back to the
                                    // sound type; the pending fields stay set for that callback.
                                    ActivityCompat.requestPermissions( Audio466033.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode );
                                    break; // OK

                                default:
                                    // clear pending request because user has said no
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            // clear pending request because user has cancelled
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                // Returns with the request pending; the dialog's callbacks decide what happens
                // next.
                return;
            }

            // no explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            // The answer arrives in onRequestPermissionsResult, which takes the track from
            // pendingTrackIndex.
            return;
        }

        // we have permission to write the file, so set ringtone now
        switch ( requestCode ) {
            // Each group constant maps to the matching RingtoneManager type; any other code falls
            // through without setting anything.
            case CONTEXT_SET_RINGTONE:
                setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case CONTEXT_SET_NOTIFICATION:
                setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case CONTEXT_SET_ALARM:
                setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        // clear pending request because setRingtone() has already been called
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
    ** Ask the user to allow writing system settings, then set the ringtone on return.
    */
    private void requestWriteSettingsThenSet(
            int requestCode,
            int trackIndex
    ) {
        // Pending values are stored before the dialog because the flow returns through
        // onActivityResult, which re-checks canWriteSettings and continues into
        // requestPermissionThenSet. Setting a sound this way takes two confirmations, system
        // settings first and storage second.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString( R.string.write_settings_permission_request );
        showConfirmDialog(title,
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This action string is the value of
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package: uri opens
                            // the page for this app only; the outcome comes back with
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                            intent.setData( Uri.parse( "package:com.mivorio.dev180329.app893586" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;

                        default:
                            // clear pending request because user has said no
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    // clear pending request because user has cancelled
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /*
    ** Start playlist manager service, to get playlist data from file.
    */
    private void startPlaylistLoad(
            long maxAgeMSecs
    ) {
        // Asks the playlist manager service to read the saved playlist file, passing the file name
        // and the allowed age. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
        // broadcast handled by PlaylistManagerReceiver; on the second the list is rebuilt through
        // expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.action.LOAD",
                null,
                this,
                Audio466033_PlaylistManager.class
        );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466033_playlist.json" );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSecs );
        startService( intent );
    }

    /*
    ** Fill in the track info fields from an item and its stream metadata.
    */
    private void setTrackInfoFields(
            AudioItem item,
            StreamInfo metadata
    ) {
        // Builds the dialog text for a stream. With real metadata the title is the item title, a
        // blank line and the stream's current song when it has one, and the stream block lists
        // status, listeners, peak, maximum and bitrate on five lines; status 0 reads as offline,
        // anything else as online. Without metadata only the item title is kept. Artist, album and
        // year are always blanked, so onPrepareDialog hides those sections.
        String shoutcastText;
        if ( metadata != null && metadata != StreamInfo.empty() ) {
            // The platform line separator, so a title with a song reads the item title, an empty
            // line, then the song title.
            String newline = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append( getString( metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline ) ).append( newline )
                    .append( getString( R.string.metadata_current_listeners,
                            Integer.valueOf( metadata.currentListeners ),
                            Integer.valueOf( metadata.uniqueListeners ) ) ).append( newline )
                    .append( getString( R.string.metadata_peak_listeners,
                            Integer.valueOf( metadata.peakListeners ) ) ).append( newline )
                    .append( getString( R.string.metadata_max_listeners,
                            Integer.valueOf( metadata.maxListeners ) ) ).append( newline )
                    .append( getString( R.string.metadata_bitrate,
                            Integer.valueOf( metadata.bitrate ) ) ).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
    ** Close the progress dialog and show the track info dialog.
    */
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo metadata
    ) {
        // Clears the fetch state on the calling thread, then posts the dialog switch to the main
        // handler so it can be called from a task callback. Inside the post the progress dialog is
        // removed before the fields are filled and the info dialog shown, and trackInfoScrollY is
        // reset so the new dialog starts at the top.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if ( mainHandler != null ) {
            mainHandler.post( new Runnable() {
                @Override public void run() {
                    removeDialog( SHOW_PROGRESS_DIALOG );
                    setTrackInfoFields( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );
                }
            });
        }
    }

    /*
    ** Show text in a Toast, unless you pass null or empty string ("").
    */
    private void showToast(
            String text
    ) {
        // Null or empty text shows nothing; otherwise the shared toast is created on first use and
        // its text replaced.
        if ( text != null && text.length() > 0 ) {
            // if toast hasn't been initialised, do so now, with a dummy text
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
    ** Apply tinting where theme has not been applied automatically.
    * appColor: app highlight colour, or -1 to take it from the toolbar theme
    */
    private void applyThemeColors(
            int appColor
    ) {
        // With -1 the accent comes from the primary colour of the toolbar theme; if that theme
        // attribute does not resolve, accentColor keeps its current value. tintColor is then the
        // theme's secondary colour, derived with accentColor as input, or accentColor itself when
        // no theme resolves.
        if ( appColor == -1 ) { // color is not defined
            int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                appColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeId ) );
                accentColor = appColor;
            }
        }
        else { // color is defined
            accentColor = appColor;
        }

        // calculate default text & icon color
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            tintColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeId ), accentColor );
        }

        // check each widget we need to colour, before trying to set it...
        ImageView buttonView = (ImageView) findViewById( R.id.play );
        // Controls that always look active get accentColor; the shuffle and repeat indicators get
        // tintColor here and are re-coloured by updateShuffleIndicator and updateRepeatIndicator
        // when their mode is on. Each view is null-checked because the controls come from an
        // inflated stub.
        if ( buttonView != null ) {
            buttonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        buttonView = (ImageView) findViewById( R.id.pause );
        if ( buttonView != null ) {
            buttonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView) findViewById( R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById( R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor( accentColor );
        }
        buttonView = (ImageView) findViewById( R.id.prev );
        if ( buttonView != null ) {
            buttonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        buttonView = (ImageView) findViewById( R.id.next );
        if ( buttonView != null ) {
            buttonView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        buttonView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( buttonView != null ) {
            buttonView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }
        buttonView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( buttonView != null ) {
            buttonView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }
        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( accentColor );
        }
    }

    /*
    ** Show a confirmation dialog
    */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler
    ) {
        // Builds and shows an OK/Cancel dialog. The same click listener is attached to both
        // buttons, so callers must branch on the which argument, and back presses or outside
        // touches go to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage( text )
                .setPositiveButton( android.R.string.ok, clickHandler )
                .setNegativeButton( android.R.string.cancel, clickHandler )
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Colours the shuffle indicator to match the shuffle mode.
     * @param shuffleMode current shuffle mode
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode shuffleMode
    ) {
        // get ImageView that's being used for shuffle indicator
        ImageButton indicatorView = (ImageButton) findViewById( R.id.indicator_shuffle );

        // SHUFFLE only switches the filter to accentColor and keeps the drawable already set;
        // SEQUENTIAL and any other value reload the shuffle icon in tintColor.
        if ( indicatorView != null ) {
            // color indicator depending on mode
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service queue, then updates the
     * indicator, saves the mode and shows the toast. Turning shuffle on reshuffles the playlist,
     * and the queue is shuffled again only when hasSameOrder reports an order different from the
     * playlist's, so a queue already in the freshly shuffled order, such as the same shared
     * object, is not shuffled twice.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode  mode,
            String toastText
    ) {
        // change playlist's shuffle mode
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        // change the queue's shuffle mode
        Playlist queue = null;
        if ( audioService != null ) {
            queue = audioService.getPlaylist();
        }
        if ( queue != null ) {
            queue.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean shuffleQueue = true;
                if ( playlist != null ) {
                    shuffleQueue = ! queue.hasSameOrder( playlist );
                }
                if ( shuffleQueue ) {
                    queue.shuffle();
                }
            }
        }

        // update shuffle indicator if one is being used on the screen
        updateShuffleIndicator( mode );

        // Saved under PLAYLIST_MODE in the getPrefs file with commit, which writes synchronously;
        // loadSavedShuffleMode reads it back, and because the saved value wins in
        // getEffectiveShuffleMode it decides the mode on later starts.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /**
     * Colours the repeat indicator to match the repeat mode.
     * @param mode one of Playlist.RepeatMode's values
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode mode
    ) {
        // get ImageView that's being used for repeat indicator
        ImageView indicatorView = (ImageView) findViewById( R.id.indicator_repeat );

        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
        // accentColor; OFF and any other value show the plain icon in tintColor.
        if ( indicatorView != null ) {
            // color indicator depending on mode
            switch ( mode ) {
                case ONE_TRACK:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp) );
                    indicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case OFF:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicatorView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    indicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp) );
                    indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the activity's playlist, the indicator, the saved
     * REPEAT_MODE value and finally the optional toast; menu choices pass null text, so no toast
     * appears for them.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String toastText
    ) {
        // set player's repeat mode
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        // change playlist's repeat mode
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        // update repeat indicator
        updateRepeatIndicator(mode);

        // save current repeat mode
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast( toastText );
        }
    }

    /*
    ** Show "pause" button while playing the current playlist, otherwise "play".
    */
    private void updatePlayPauseButtons(
            boolean playing
    ) {
        // sanity check: are we really playing the current playlist?
        boolean playerPlaying = playing;
        // true shows pause, but only while the service is on this activity's playlist. In every
        // other case play is shown.
        if ( playerPlaying ) {
            // Example: the service is playing another activity's list, so playing is true but
            // serviceHasThisPlaylist is false and the play button stays visible.
            playerPlaying = serviceHasThisPlaylist();
        }

        // show / hide the "play" button
        if ( playButton == null ) {
            // Found once and cached; onStop does not clear these two, unlike trackTitleView and
            // seekBar.
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( playerPlaying ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        // show / hide the "pause" button
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playerPlaying ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /*
    ** Is this stream url different from the last one that failed?
    */
    private boolean hasChangedHtml(
            String url
    ) {
        // Returns false for a null url or one equal to lastBadHtml, so onPrepareDialog skips the
        // network lookup and shows empty stream info; while lastBadHtml is null every non-null url
        // counts as changed.
        return url != null && ! url.equals( lastBadHtml );
    }

    /*
    ** Give the audio service the newly loaded playlist, keeping its current track.
    */
    private void syncServicePlaylist(
            Playlist newList
    ) {
        // Runs only when both the service and the new list exist. If the service holds no list,
        // newList is handed over directly. If the service list equals the current playlist, it is
        // replaced without index work; if it belongs to another playlist altogether, the method
        // returns and the service keeps it; if it is another copy of the same playlist, the
        // current track is carried into newList before the hand-over.
        if ( audioService != null && newList != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( ! servicePlaylist.isEqualTo( playlist ) ) {
                    if ( ! servicePlaylist.isSamePlaylist( newList ) ) {
                        return;
                    }
                    // The service list's own index is kept when its item matches what the service
                    // is actually playing, and that index is applied to newList as it stands.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ),
                            audioService.getCurrentItem() ) ) {
                        // Otherwise the playing item is searched in newList, first as an item and
                        // then by uri. Example: the playing track sits at 3 in the old copy and at
                        // 5 in newList; indexOf finds 5 and that becomes newList's current index.
                        // The result is checked with isValidIndex before use.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if ( playingItem != null ) {
                            index = newList.indexOf( playingItem );
                            if ( index == -1 ) {
                                index = newList.indexOfUri( playingItem.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newList.isValidIndex( index ) ) {
                        newList.setCurrentIndex( index );
                    }
                }
                // mirror player's state to the new playlist
                newList.playerState = audioService.getState();
            }
            // This runs when the service had no list or its list matched, so in those cases the
            // service always ends up holding newList. resumePosition is reset to 0 each time.
            audioService.setPlaylist( newList );
            audioService.resumePosition = 0;
        }
    }

    /*
    ** Get custom SharedPreferences for this activity.
    */
    private SharedPreferences getPrefs(
    ) {
        // Named preferences file opened in private mode; it holds the PLAYLIST_MODE and
        // REPEAT_MODE keys and is separate from the getPreferences store used for the list
        // position.
        return getSharedPreferences( "com.mivorio.dev180329.app893586.AudioActivity",
                Context.MODE_PRIVATE );
    }

    /*
    ** Retrieve current repeat mode. Priority order is: saved activity state,
    * playlist state, current media service state, then fallback to off.
    */
    private Playlist.RepeatMode getEffectiveRepeatMode(
    ) {
        // get our saved repeat mode, if any
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // if saved repeat mode isn't available...
        if ( mode == null ) {
            // Reached only when loadSavedRepeatMode returns null, which it does only when getPrefs
            // returns null; with no stored value it already supplies OFF.
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                // fallback
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /** Retrieve current shuffle mode. Priority order is: saved activity state,
    * playlist state, current media service state, then fallback to sequential.
    */
    private Playlist.ShuffleMode getEffectiveShuffleMode(
    ) {
        // get our saved shuffle mode, if any
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        // if saved playlist mode isn't available...
        if ( mode == null ) {
            // Reached only when loadSavedShuffleMode returns null, which it does only when
            // getPrefs returns null; with no stored value it already supplies SEQUENTIAL.
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                // fallback
                mode = Playlist.ShuffleMode.SEQUENTIAL ;
            }
        }

        return mode;
    }

    /*
    ** Get RepeatMode saved in activity preferences.
    */
    private Playlist.RepeatMode loadSavedRepeatMode(
    ) {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so
        // renaming a RepeatMode constant breaks reading values saved under the old name.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String modeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf( modeName );
        }
        return mode;
    }

    /*
    ** Get ShuffleMode saved in activity preferences.
    */
    private Playlist.ShuffleMode loadSavedShuffleMode(
    ) {
        // Same rule as the repeat mode: values are written with name(), and valueOf throws for any
        // stored name that no longer matches a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String shuffleName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf( shuffleName );
        }
        return mode;
    }

    /*
    ** restore playlist's previous visible state
    */
    private void restoreListPosition(
    ) {
        // Reads the activity-private store written by saveListPosition and scrolls so the saved
        // row is in view, row 0 when nothing was saved. refreshPlaylistAdapter calls it after
        // every adapter change.
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int firstVisible = prefs.getInt( STATE_KEY_CURRENT_LIST_INDEX, 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( firstVisible );
            }
        }
    }

    /*
    ** Save playlist's current visible state.
    */
    private void saveListPosition(
    ) {
        // Only rows fully on screen count; with none, NO_POSITION (-1) is stored as 0. The player
        // state name and current track are written beside it when a playlist exists. Called from
        // onPause and before a refresh, so a rebuilt list returns to the same place.
        if (layoutManager != null) {
            // remember the position that is completely on screen
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == RecyclerView.NO_POSITION ) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( STATE_KEY_CURRENT_LIST_INDEX, firstVisible );
                    if ( playlist != null ) {
                        editor.putString( STATE_KEY_PLAYER_STATE, playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
    ** Reset the seekbar and current time to zero.
    */
    private void resetSeekBar(
    ) {
        // Finds the seekbar again if onStop cleared it, then zeros the bar and the current time
        // label; the total time label is left as it is.
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    /**
     * Checks whether the the audio service playlist matches ours.
     * @return true if service playlist matches ours, otherwise false
     */
    private boolean serviceHasThisPlaylist(
    ) {
        // Gate used throughout: true only with a service, a playlist, and isSamePlaylist matching
        // the service's list. Broadcast handling, seeking, previous and next, the pause button and
        // the paused blink all depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /*
    ** Can you write system settings? Only needs checking on Android M onwards.
    * @return true if you can write system settings, otherwise false
    */
    private boolean canWriteSettings(
    ) {
        // Below Android M writing system settings needs no runtime grant, so the answer is true
        // there; from M on Settings.System.canWrite decides.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true );
    }

    /*
    ** Does the device have phone hardware? Also true if no TelephonyManager is available.
    */
    private boolean isPhoneAvailable(
    ) {
        // Devices without telephony report PHONE_TYPE_NONE and get false, which hides the ringtone
        // entry and rejects TYPE_RINGTONE in setRingtone.
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
    ** Start blinking the current time label.
    */
    private void startTimeBlink(
    ) {
        if ( blinkHelper != null ) {
            blinkHelper.start();
        }
    }

    /*
    ** Checks whether external storage is mounted.
    * @return true if Environment.getExternalStorageState() is Environment.MEDIA_MOUNTED, otherwise false
    */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /** Show the refresh progress, if the refresh item is available; otherwise
    * remember to show it once the item exists.
    */
    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; when the menu has not been
        // created yet the request is kept in progressStartPending, and onCreateOptionsMenu calls
        // this again once it finds the item.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // can't find item to show...
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Hide the refresh progress, if the refresh item is available.
     */
    private void hideRefreshAction() {
        // Also clears progressStartPending, so a menu created later does not start the progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /*
    ** Show playback progress and duration.
    */
    private void updateSeekBar(
    ) {
        // Looked up every time because onStop sets seekBar to null. With the service on this
        // playlist the bar is enabled, sized to the track, filled from the current position and
        // wired for seeking, and the progress updater restarts while playing; otherwise everything
        // is disabled and zeroed and the title reads no_track.
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            // playback is still ongoing or paused
            if ( audioService != null && serviceHasThisPlaylist() ) {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() ) {
                    // The bar's range is the track duration as the service reports it, so the
                    // progress values passed to seekTo below are on the same scale.
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when no title view is cached, no status is set or
                    // no_track is showing, so text from a NOW_PLAYING broadcast is not
                    // overwritten. playTrackAt and onStop clear trackTitleView to force this
                    // refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString( R.string.no_track ))) {
                        setTrackTitleText( audioService.getNowPlayingText() );
                    }

                    // -1 from getPosition or getDuration means unknown, and the bar and
                    // labels then show zero.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText( positionText );

                    int progressMax = audioService.getDuration();
                    setTotalTimeText( progressMax != -1 ? TimeFormatter.format(progressMax) : "0:00" );

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the old one on each call. Drags move the player only
                // while the service still holds this playlist, but the time label follows the
                // thumb either way; programmatic setProgress calls arrive with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        if (fromUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // update time text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // show/hide play & pause
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Service missing or on another list: the bar is disabled so the user cannot seek.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // hide the "pause" button and show "play"
            updatePlayPauseButtons(false);

            // zero both time indicators
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );

            // show "no track" as the current playing track info
            setTrackTitleText( getString( R.string.no_track) );

            resetTimeDisplay();

            // Rows are redrawn after the controls switch to the stopped layout.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
    ** Saves the current playlist, overwriting the playlist's previous version.
    */
    private void savePlaylist(
    ) {
        // The playlist itself goes to the manager through the static setCurrentPlaylist, not the
        // intent, so it must be set before startService; the intent carries only the SAVE action
        // and the file name. A PLAYLIST_SAVED broadcast follows, which PlaylistManagerReceiver
        // accepts without action.
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.action.SAVE",
                null,
                this,
                Audio466033_PlaylistManager.class
        );

        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466033_playlist.json" );

        Audio466033_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /*
    ** Update shuffle and repeat indicators from the current modes.
    */
    private void updateModeIndicators(
    ) {
        // Uses the effective modes, so saved preferences win over the playlist's own fields.
        updateShuffleIndicator( getEffectiveShuffleMode() );
        updateRepeatIndicator( getEffectiveRepeatMode() );
    }

    /*
    ** Stop blinking the current time label and leave it visible.
    */
    private void resetTimeDisplay(
    ) {
        // Needs the current time view; if it has not been found yet nothing happens, including the
        // timer stop.
        if ( blinkHelper != null && currentTimeView != null ) {
            blinkHelper.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Lazily finds and caches the total time label; onStop does not clear this cache.
     */
    private void setTotalTimeText(
            String timeText
    ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( timeText );
        }
    }

    /*
    ** Set a track as ringtone, notification or alarm sound.
    */
    private void setRingtone(
            int trackIndex,
            int type
    ) {
        // Checks run in order and each failure shows a long toast and returns: storage mounted,
        // playlist present, valid index with an item, not a live stream, and for TYPE_RINGTONE a
        // phone. The work itself happens in SetRingtoneService, which reports through RINGTONE_SET
        // or ERROR broadcasts.
        if ( ! isExternalStorageMounted() ) {
            // getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so
            // type must be one of those.
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( type ) ),
                    Toast.LENGTH_LONG ).show();
            return;
        }
        if ( playlist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem item = null;
        if ( playlist.isValidIndex( trackIndex ) ) {
            item = playlist.getItem( trackIndex );
        }
        if ( item == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( item.type.isLiveStream() ) {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( type ) ),
                    Toast.LENGTH_LONG ).show();
            return;
        }
        // Only the ringtone needs telephony; notification and alarm sounds are allowed on any
        // device.
        if ( ! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        // The item travels as an intent extra together with the playlist's folder and the
        // RingtoneManager type.
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type );
        startService( intent );
    }

    /*
    ** Start playing whole playlist, beginning with trackIndex.
    */
    private void playTrackAt(
            int trackIndex
    ) {
        // Sets the current index on the playlist, then takes the item from the adapter rather than
        // the playlist; with no adapter, no item or no service yet, nothing is started. Otherwise
        // the service receives the whole playlist and a play intent with the index, sent through
        // startService so playback outlives the binding.
        if ( playlist != null ) {
            playlist.setCurrentIndex(trackIndex);
        }

        // get track item that user wants to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nowPlaying = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        // start playing selected track
        if ( nowPlaying != null && audioService != null ) {
            // reassign playlist to service, to help synchronise lists
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            serviceIntent.putExtra( "com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex );
            startService( serviceIntent );

            // reset track title text view, forcing reset
            trackTitleView = null;

            // bind to service to receive broadcasts now that it's running
            if ( ! serviceBound ) {
                // When not yet bound the method binds and returns; onServiceConnected then calls
                // updateSeekBar, so the seekbar is refreshed on both paths.
                bindRequested = true;
                bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            // update the seekbar and time text
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(
            String timeText
    ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( timeText );
        }
    }

    /**
     * Always yields "audio_event": the literal is lower-cased and a suffix appended.
     */
    private static String getAnalyticsEventName(
    ) {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Make ringtone title, depending on value of ringtone type.
     * @param which ringtone type (RingtoneManager.TYPE_RINGTONE etc)
     * @return user-friendly label string
     */
    private String getRingtoneTypeLabel(
            int which
    ) {
        // Maps a RingtoneManager type to its label string; any other value throws
        // IllegalArgumentException.
        int stringId;

        switch ( which ) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + which );
        }

        return getString( stringId );
    }

    /*
    ** Sets text label for the playing track, and remembers it so we can tell whether
    * the "no track" message is showing.
    */
    private void setTrackTitleText(
            String text
    ) {
        // statusText is recorded even when the view is missing, because updateSeekBar, the
        // broadcast handlers and onSaveInstanceState compare or save it.
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Ask playlist manager to expand placeholders in the current playlist.
     */
    private void expandPlaylist(
    ) {
        // Rebuilds the playlist from resource arrays in the background. A PlaylistExpander builds
        // the starting playlist with the key, source, effective modes and owner class, which
        // reaches the manager through the static setCurrentPlaylist; the intent carries the
        // resource ids for files, titles, descriptions and types, the file name and the save flag.
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio466033_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio466033/playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio466033_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466033_track_files );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466033_track_titles );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466033_track_descriptions );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466033_track_types );
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466033_playlist.json" );

        // SAVE_AFTER_EXPANDING asks the manager to write the file; the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist itself.
        intent.putExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as both click and context-menu
     * listener, and otherwise swaps in the current playlist; then restores the saved scroll
     * position. Autoplay waits until both playlist and service exist.
     */
    private void refreshPlaylistAdapter(
    ) {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466033);
            recyclerView.setAdapter( adapter );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // restore previous list position
        restoreListPosition();

        if ( playlist != null && audioService != null ) {

            // autoplay a track requested by intent, once playlist loaded
            if ( pendingAutoPlayTrack >= 0 ) {
                boolean queueMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Playback starts only when the service is stopped, or paused on another list; a
                // service that is playing, or paused on this list, is left alone. Example: the
                // service is paused on this list, so nothing plays and pendingAutoPlayTrack still
                // becomes -1.
                if ( audioService.isStopped() || (audioService.isPaused() && ! queueMatch ) ) {
                    // stopped, or paused on another playlist
                    playTrackAt( pendingAutoPlayTrack );
                }
                pendingAutoPlayTrack = -1;
            }
            else if ( autoPlayPending ) {
                boolean queueMatch = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && ! queueMatch ) ) {
                    // stopped, or paused on another playlist
                    playTrackAt( 0);
                }
            }
            autoPlayPending = false;
        }
    }

    /*
    ** Custom BroadcastReceiver that handles playback status updates from AudioService,
    * to ensure interface stays in sync with player.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered with LocalBroadcastManager in onStart, so it runs on the main thread while
         * the activity is started. Every action is ignored unless the service holds this playlist.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts when service is playing a track from some other playlist
            if ( ! serviceHasThisPlaylist() ) {
                return;
            }

            if ( "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals( action )) {
                // get new state from intent, so we know which button to show
                String stateName = intent.getStringExtra( "com.mivorio.dev180329.app893586.extra.STATE" );

                intent.getIntExtra( "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0 );

                // work out what the new state is, and adjust interface immediately
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf( stateName );
                // PlaybackState.valueOf throws on a missing or unknown name, so every
                // STATE_CHANGED broadcast must carry a valid STATE extra.
                switch ( playerState ) {
                    // A new track is loading: title from the service, pause shown, blinking
                    // stopped and the position zeroed before the first progress update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetTimeDisplay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Seekbar and time reset and play shown; the title is emptied, but a showing
                    // no_track message stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();

                        // clear the status unless "no track" is showing
                        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitleText( "" );
                        }
                        break;

                    // updateSeekBar reloads duration and position and restarts the once-a-second
                    // updater, which stopped reposting while paused.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;

                    // Paused keeps the last position on screen and makes it blink; Playing and
                    // Preparing stop the blink through resetTimeDisplay.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // blink current time
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // All rows are redrawn after any state change so the list follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals( action )) {
                // Seek position comes from the broadcast, 0 if the extra is absent.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(position);
                    setCurrentTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // get text describing now-playing track, and show it
                String trackTitle = intent.getStringExtra( "com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT" );

                // Empty or missing text shows no_track. A non-empty text becomes an empty title
                // when the player is stopped and no_track is not showing. Example: stopped with
                // statusText "Song" clears the title; stopped with no_track showing displays the
                // incoming text.
                if ( trackTitle == null || trackTitle.length() == 0 ) {
                    trackTitle = getString( R.string.no_track );
                }
                // clear the text if player is stopped and "no track" isn't showing
                else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && ! statusText.equals( getString( R.string.no_track ))) {
                    trackTitle = "";
                }

                setTrackTitleText( trackTitle );
            }
            else if ( ! "com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals( action )
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals( action ) ) {
                // Only the ERROR action reaches this branch, and TRACK_CHANGED is left unhandled;
                // a non-null message replaces the track title.
                String message = intent.getStringExtra( "com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE" );
                if ( message != null ) {
                    setTrackTitleText( message );
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both are received
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            if ( "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                // nothing to update
            }
            else if ( "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action) ) {
                // nothing to update
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * playlist, a missing file triggers expansion from resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // service might be playing this same playlist...
                boolean playlistShared = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                // playlistShared is computed above while playlist still holds the old list, so it
                // reports whether the service was on the previous copy or had no list at all. The
                // effective modes are also read before the swap, so saved preferences override
                // whatever modes the file held.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedList = Audio466033_PlaylistManager.getCurrentPlaylist();
                if ( loadedList != null ) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already give the service the list; the shared check
                    // below hands it over again and zeros the resume position.
                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Saved right after loading so the file carries the current modes.
                    savePlaylist();

                    if ( playlistShared ) {
                        // AudioService uses this playlist, so update it
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }

                    // Redraws the controls for the new list object and restarts the blink when the
                    // service is paused on it.
                    updateSeekBar();

                    if ( audioService != null && serviceHasThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startTimeBlink();
                    }
                }
            }
            else if ( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows when that finishes.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // service might be playing this same playlist...
                boolean playlistShared = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedList = Audio466033_PlaylistManager.getCurrentPlaylist();
                if ( loadedList != null ) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if ( playlistShared ) {
                        // AudioService uses this playlist, so update it
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no list was handed back.
                hideRefreshAction();
            }
            else if ( ! "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything, stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the activity's playlist that reconciles each item's cache entry with
     * the files on storage and, when the service is available, with playback. doInBackground
     * returns a Boolean that is true when any entry changed, and onPostExecute then redraws the
     * list on the main thread. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio466033 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // read once, since onStop may clear the field while this runs
            AudioCacheService cacheService = owner.audioCacheService;

            // Without a playlist or cache service nothing is checked and false is returned.
            if ( owner.playlist != null && cacheService != null ) {
                // With caching off no local file counts as present. Every flagged entry
                // then loses its flag, and every DOWNLOADED entry is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service the loop also updates playing states; without one, the second
                // loop below checks files only.
                if (owner.audioService != null) {
                    boolean playingActivityPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is compared against
                    // AudioItem.empty(), and the status block at the end of the loop is skipped
                    // because playingActivityPlaylist is false.
                    AudioItem playingItem = playingActivityPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int audioCount = owner.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; (i < audioCount) && ! isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        boolean isCurrentTrack = item.isSameAs(playingItem);

                        if (cacheService.containsItem(path)) {
                            CacheItem details = cacheService.getCacheItem(path);

                            // A pinned entry keeps its pin only while caching is on and its named
                            // file exists; otherwise the pin is cleared and a change reported.
                            if (details.pinned) {
                                boolean localFileAvailable = false;
                                if (cacheEnabled && details.fileName != null && details.fileName.length() > 0) {
                                    // assemble path to local file and check whether it exists
                                    if (cacheService != null) {
                                        String filename = cacheService.getItemPath(details.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            localFileAvailable = true;
                                        }
                                    }
                                }
                                if (! localFileAvailable) {
                                    // local copy of flagged file doesn't exist, so clear the flag
                                    cacheService.setItemFlag(path, false);
                                    result = true;
                                }
                            }
                            else if (details.state == CacheItem.CacheState.DOWNLOADED) {
                                // local file noted in cache; check it's still on SD card
                                boolean localFileAvailable = false;
                                // For a DOWNLOADED entry a change is always reported: an existing
                                // file sets the flag, and a missing file or disabled cache resets
                                // the entry to NONE.
                                if (cacheEnabled && details.fileName != null && details.fileName.length() > 0) {
                                    // assemble path to local file and check whether it exists
                                    if (cacheService != null) {
                                        String filename = cacheService.getItemPath(details.fileName);
                                        File localFile = new File(filename);
                                        localFileAvailable = localFile.exists();
                                    }
                                }

                                if (localFileAvailable) {
                                    // flag file as cached instead of just downloaded
                                    cacheService.setItemFlag(path, true);
                                }
                                else {
                                    // no local file; reset cache status to none
                                    cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // status comes from the details read before the updates above, so an
                            // entry just reset to NONE is still judged here by its earlier state.
                            CacheItem.CacheState status = details.state;

                            // With auto-download on, a QUEUED entry for a downloadable, non-live
                            // item starts its download now; no change is reported, since the entry
                            // is not altered in this method.
                            if ( (autoDownload) && (status == CacheItem.CacheState.QUEUED) ) {
                                // queued download may go ahead now
                                if ( item.isDownloadable() ) {
                                    if ( ! item.type.isLiveStream() ) {
                                        cacheService.downloadFile( item.uri );
                                    }
                                }
                            }
                            // playing / streaming tracks that are no longer current are stopped
                            else if ( ( (status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING) )
                                    && ( (! playingActivityPlaylist) || (! isCurrentTrack) ) ) {
                                // A PLAYING or STREAMING entry becomes STOPPED unless it is the
                                // current track of the list the service is playing.
                                cacheService.setItemStatus( path, CacheItem.CacheState.STOPPED );
                                result = true;
                            }
                        }

                        // activity is playing this playlist, and we have a service running
                        if ( playingActivityPlaylist && isCurrentTrack ) {
                            // update item's current status in cache - playing, paused, streaming etc.
                            if ( owner.audioService.isPlaying() ) {
                                // The current track's entry is written whether or not the cache
                                // held it: STREAMING or PLAYING while playing, PAUSED while
                                // paused; a stopped player leaves it as it is.
                                CacheItem.CacheState state = (owner.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                cacheService.setItemStatus( path, state );
                                result = true;
                            }
                            else if ( owner.audioService.isPaused() ) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                cacheService.setItemStatus( path, state );
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Service not available: only the pin and DOWNLOADED checks run, with the same
                    // rules as the first loop.
                    int count = owner.playlist.size();
                    for ( int i = 0; (i < count) && ( ! isCancelled() ); i ++ ) {
                        AudioItem item = owner.playlist.getItem( i );
                        if ( item == null ) {
                            continue;
                        }
                        String path = item.uri;

                        if ( cacheService.containsItem( path ) ) {
                            CacheItem details = cacheService.getCacheItem(path);
                            if ( details.pinned ) {
                                boolean localFileAvailable = false;
                                if ( cacheEnabled && details.fileName != null && details.fileName.length() > 0 ) {
                                    // assemble path to local file and check whether it exists
                                    localFileAvailable = cacheService != null
                                            && new File( cacheService.getItemPath( details.fileName ) ).exists();
                                }
                                // local copy of flagged file doesn't exist, so clear the flag
                                if ( ! localFileAvailable ) {
                                    cacheService.setItemFlag( path, false );
                                    result = true;
                                }
                            }
                            else if ( details.state == CacheItem.CacheState.DOWNLOADED ) {
                                // local file noted in cache; check it's still on SD card
                                boolean localFileAvailable = false;
                                if ( cacheEnabled && details.fileName != null && details.fileName.length() > 0 ) {
                                    // assemble path to local file and check whether it exists
                                    localFileAvailable = cacheService != null
                                            && new File( cacheService.getItemPath( details.fileName ) ).exists();
                                }
                                if ( localFileAvailable ) {
                                    // flag file as cached instead of just downloaded
                                    cacheService.setItemFlag( path, true );
                                }
                                else {
                                    // no local file; reset cache status to none
                                    cacheService.setItemStatus( path, CacheItem.CacheState.NONE );
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold; this runs on
            // the main thread.
            Boolean changed = (Boolean) result;
            if ( ! isCancelled() && changed ) {
                if ( owner.recyclerView != null ) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if ( adapter != null ) {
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
     * A tap plays the whole playlist from the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(
            int trackIndex
    ) {
        if ( trackIndex < 0 ) {
            return;
        }

        playTrackAt( trackIndex );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group the action, which
     * onContextItemSelected decodes. An invalid index adds nothing; a null item still gets the
     * other entries under a generic header, but no track info entry.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            int trackIndex
    ) {
        // get base track from playlist
        if ( playlist == null || ! playlist.isValidIndex( trackIndex ) ) {
            return;
        }

        AudioItem item = playlist.getItem( trackIndex );
        if ( item != null ) {
            menu.setHeaderTitle( item.title );

            menu.add( CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info );
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // only show "set ringtone" for phones
        if ( ringtoneAllowed && isPhoneAvailable() ) {
            menu.add( CONTEXT_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone );
        }

        // show any other relevant options
        if ( notificationAllowed) {
            menu.add(CONTEXT_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if ( alarmAllowed ) {
            menu.add( CONTEXT_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
        }
        if ( shareAllowed ) {
            menu.add( CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * supply label for analytics
     * @return activity title
     */
    @Override
    protected String getActivityTitleForAnalytics(
    ) {
        return getString( R.string.Audio466033_activity_title );
    }

    /**
     * supply event type for analytics
     * @return "Audio"
     */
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity.
        return navigationHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled(
    ) {
        return true;
    }

    /**
     * when a sub-activity is finished this method receives result.
     * @param requestCode request code the sub-activity was started with
     * @param resultCode result of the sub-activity
     * @param data result data
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        // Only the write-settings round trip is handled here. If the permission is now granted and
        // a request is pending, the flow continues to the storage permission step; if not, the
        // request is dropped. The superclass is called for every request code.
        switch ( requestCode ) {
            case REQUEST_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    // we have pending request
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        requestPermissionThenSet( pendingRequestCode, pendingTrackIndex );
                    }
                }
                else {
                    // clear pending and do nothing
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(
            View view
    ) {
        if ( view == null ) {
            return;
        }

        // Dispatches transport taps by view id; a null view was already ignored above.
        int id = view.getId();

        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play gives the service this playlist and starts at its current index, or 0
                // without a playlist, even when the service was on another list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                int track = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra( "com.mivorio.dev180329.app893586.extra.TRACK_INDEX", track );
                serviceIntent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0 );
                startService( serviceIntent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
        }
        else if ( id == R.id.prev ) {
            // Previous and next move playback in the service only when it holds this list;
            // otherwise they only move the playlist's current index and redraw the rows, and
            // without a playlist a toast reports it.
            if ( serviceHasThisPlaylist() ) {
                Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            // move within the current playlist and refresh the list
            else if ( playlist != null ) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.next ) {
            if ( serviceHasThisPlaylist() ) {
                Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            // move within the current playlist and refresh the list
            else if ( playlist != null ) {
                playlist.next( Playlist.AdvanceReason.MANUAL );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            Playlist.ShuffleMode newMode;
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            Playlist.ShuffleMode oldMode = getEffectiveShuffleMode();

            if ( oldMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString( R.string.audio_shuffle_is_on );
                setShuffleMode( newMode, msg );
            }
            else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString( R.string.audio_shuffle_is_off );
                setShuffleMode( newMode, msg );
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode oldMode = getEffectiveRepeatMode();
            switch ( oldMode ) {
                case OFF:
                    String msg = getString( R.string.repeating_current_song );
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, msg );
                    break;

                case ONE_TRACK:
                    msg = getString( R.string.repeating_all_songs );
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, msg );
                    break;

                case ALL_TRACKS:
                    msg = getString( R.string.repeat_is_off );
                    setRepeatMode( Playlist.RepeatMode.OFF, msg );
                    break;

                default:
                    break;
            }
        }
    }

    /*
    ** Handle long click on playlist item.
    */
    @Override
    public boolean onContextItemSelected(
            MenuItem item
    ) {
        // The item id carries the track index and the group id the action; an id of -1, or an
        // unknown group, falls to the superclass.
        boolean handled;

        // -1 = no selection -> use default handling instead
        final int AUDIO_ITEM_ID = item.getItemId();
        if ( AUDIO_ITEM_ID != -1 ) {
            handled = true;
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm share one flow: if system settings cannot be
                // written, requestWriteSettingsThenSet asks for that first and onActivityResult
                // resumes; otherwise requestPermissionThenSet checks storage access and sets the
                // sound.
                case CONTEXT_SET_RINGTONE:
                    if ( ringtoneAllowed ) {
                        if ( canWriteSettings() ) {
                            requestPermissionThenSet( CONTEXT_SET_RINGTONE, AUDIO_ITEM_ID );
                        }
                        else {
                            // explain why we need System.WRITE_SETTINGS permission for ringtone
                            requestWriteSettingsThenSet( CONTEXT_SET_RINGTONE, AUDIO_ITEM_ID );
                        }
                    }
                    break;

                case CONTEXT_SET_NOTIFICATION:
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            requestPermissionThenSet( CONTEXT_SET_NOTIFICATION, AUDIO_ITEM_ID );
                        }
                        else {
                            // explain why we need System.WRITE_SETTINGS permission for notification
                            requestWriteSettingsThenSet( CONTEXT_SET_NOTIFICATION, AUDIO_ITEM_ID );
                        }
                    }
                    break;

                case CONTEXT_SET_ALARM:
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            requestPermissionThenSet( CONTEXT_SET_ALARM, AUDIO_ITEM_ID );
                        }
                        else {
                            // explain why we need System.WRITE_SETTINGS permission for alarm
                            requestWriteSettingsThenSet( CONTEXT_SET_ALARM, AUDIO_ITEM_ID );
                        }
                    }
                    break;

                case CONTEXT_SHARE:
                    if ( shareAllowed ) {
                        String label;
                        Intent shareIntent = null;
                        if ( playlist != null ) {
                            // The label falls back to the app name text when buildTrackLabel
                            // returns empty; a missing playlist or item shows an error toast and
                            // no share sheet.
                            AudioItem chosen = playlist.getItem( AUDIO_ITEM_ID );
                            if ( chosen != null ) {
                                label = buildTrackLabel(chosen);
                                if ( label.length() == 0) {
                                    label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, label );
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if ( shareIntent != null ) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO:
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( AUDIO_ITEM_ID );
                        if ( track != null ) {
                            // The item is recorded before showDialog because onPrepareDialog for
                            // the progress dialog reads it to start the fetch, and removes the
                            // dialog if it is null.
                            gettingTrackInfoItem = track;
                            showDialog( SHOW_PROGRESS_DIALOG );
                        }
                    }
                    break;

                case CONTEXT_CACHE_AND_PLAY:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( AUDIO_ITEM_ID );
                        // Only downloadable, non-live items are cached; others are ignored without
                        // feedback.
                        if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
                            // request code for the pending play intent
                            int requestCode = RequestCodes.next();

                            Playlist queue = playlist;

                            String localTitle = audioItem.title;

                            // intent that starts playing the track once it's been downloaded
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.TRACK_INDEX", AUDIO_ITEM_ID );
                            playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0 );

                            if (queue != null) {
                                playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", queue.id );
                            }
                            playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio466033_PlaylistManager.getActionPrefix() );

                            if ( localTitle != null && !localTitle.isEmpty() ) {
                                playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.TITLE", localTitle );
                            }

                            // include intent to reload the playlist
                            Intent loadIntent = Audio466033_PlaylistManager.createLoadIntent( this, "Audio466033_playlist.json" );
                            // Each PendingIntent gets its own RequestCodes request code.
                            // PendingIntents that differ only in extras count as the same, and
                            // flags 0 returns an existing one with its old extras. A reused code
                            // could therefore play or reload with an earlier track's data.
                            playIntent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                            // Both paths give the cache service the pending play intent: the bound
                            // service through download, otherwise a DOWNLOAD intent with AUTOPLAY
                            // true.
                            PendingIntent pendingPlay = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0 );

                            if ( pendingPlay != null ) {
                                if ( audioCacheService != null ) {
                                    // The bound service receives the uri together with the pending
                                    // play intent.
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_CACHE_FILE:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( AUDIO_ITEM_ID );
                        if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
                            // Without a binding, a DOWNLOAD intent with AUTOPLAY false starts the
                            // cache service; with one, downloadFile is called directly.
                            if ( audioCacheService == null ) {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService( cacheIntent );
                            }
                            else {
                                audioCacheService.downloadFile( audioItem.uri );
                            }
                        }
                    }
                    break;

                case CONTEXT_CACHE_CANCEL:
                    // Cancelling needs the bound service; without it nothing happens.
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem( AUDIO_ITEM_ID );
                        if ( audioItem != null ) {
                            audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;

                case CONTEXT_CACHE_PLAY:
                // Both groups restart playback of the whole list at this track.
                case CONTEXT_PLAY_SINGLE:
                    // stop current track & start playing this one
                    playTrackAt( AUDIO_ITEM_ID );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE_SINGLE:
                    // Pause and stop act only when the service holds this list and the item is its
                    // current track.
                    if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                            && playlist.isCurrentIndex( AUDIO_ITEM_ID ) ) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService( serviceIntent );
                    }
                    break;

                case CONTEXT_STOP_SINGLE:
                    if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                            && playlist.isCurrentIndex( AUDIO_ITEM_ID ) ) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService( serviceIntent );
                    }
                    break;

                case CONTEXT_REWIND_SINGLE:
                    if ( audioService != null && playlist != null ) {
                        boolean changed = false;
                        // The current track is rewound in the player and its saved progress
                        // zeroed; any other track only has its saved progress zeroed, which needs
                        // the cache service. Rows are redrawn when either happened.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( AUDIO_ITEM_ID ) ) {
                            // rewind the playing track
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress2( playlist.getUri( AUDIO_ITEM_ID ), 0 );
                            }
                            changed = true;
                        }
                        else if ( audioCacheService != null ) {
                            // reset the saved position of a track that isn't playing
                            audioCacheService.setProgress2( playlist.getUri( AUDIO_ITEM_ID ), 0 );
                            changed = true;
                        }

                        if ( changed ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_CACHE_DELETE:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( AUDIO_ITEM_ID );
                        if ( audioItem != null ) {
                            // Deletion goes through a DELETE intent when unbound, otherwise
                            // straight to deleteCached.
                            if ( audioCacheService == null ) {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.deleteCached( audioItem.uri );
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and list, restores saved dialog and status state, reads the autoplay
     * request, then gets a playlist: a non-expandable one is built at once from resources, an
     * expandable one is requested from the manager, and nothing new is requested while the manager
     * is busy. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio466033_activity_title );

        // inflate player controls
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID leaves the inflated view with the id from its layout instead of an id set
            // here.
            stub.setInflatedId( View.NO_ID );
            View scrapView = stub.inflate();
            if ( scrapView == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );

        // The list's own size does not depend on its contents, letting RecyclerView skip a full
        // relayout on item changes.
        recyclerView.setHasFixedSize( true );

        // use a LinearLayoutManager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameId == -1 ) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // restore state after the activity has been recreated
        boolean restoringTrackInfo;
        if ( savedInstanceState != null ) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was running
            // at save time; it only steers the load age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( gettingTrackInfoItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // The saved status text is shown before any service connects.
                setTrackTitleText( statusText );
            }

            progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            pendingAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

        // When the manager is idle a fresh request is made; while it is loading or expanding, its
        // pending broadcast is awaited instead.
        if ( ! Audio466033_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio466033_track_types,
                    R.array.Audio466033_track_files
            );

            if ( playlistExpandable ) {
                // Example for the age passed below: a normal start passes
                // PLAYLIST_CACHE_MILLISECS, 24 × 60 × 60 × 1000 = 86,400,000 ms; a recreation with
                // the info dialog open or a fetch running passes 0.
                needRefreshAction = true;

                // don't let the saved playlist expire while track info is being restored
                startPlaylistLoad( ! showingTrackInfo && ! restoringTrackInfo ? PLAYLIST_CACHE_MILLISECS : 0L );
            }
            else {
                // build the predefined playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio466033/playlist_42";
                // fromResources returns the expander to use, so the assignment is needed; the
                // resulting list is complete without the manager service.
                expander = expander.fromResources(
                        this,
                        R.array.Audio466033_track_files,
                        R.array.Audio466033_track_titles,
                        R.array.Audio466033_track_descriptions,
                        R.array.Audio466033_track_types );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start the flags are recomputed; on recreation the bundle values restored
            // above are kept.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio466033_track_types,
                        R.array.Audio466033_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion already running; if the menu does not exist
            // yet the request waits in progressStartPending.
            if ( Audio466033_PlaylistManager.isExpanding( this ) ) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );

        // remember current orientation
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Initial colours from the toolbar theme; onToolbarSwatchReady applies them again once the
        // toolbar colours are known.
        applyThemeColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog(
            int id
    ) {
        // Called once per id until removeDialog; the framework keeps the dialog and calls
        // onPrepareDialog before every showing, which is where content is filled and fetches
        // start.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title)
                        .setView( trackInfoView )
                        .setPositiveButton(
                                android.R.string.ok,

                                new DialogInterface.OnClickListener(){
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case SHOW_PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString( R.string.getting_track_info ) );
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the item and removes the dialog, so
                // the next request builds and prepares a new one; with no task running, cancelling
                // leaves that state alone.
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override public void onCancel( DialogInterface dialog ) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;

                            // let the next request fetch track info again
                            gettingTrackInfoItem = null;
                            removeDialog( SHOW_PROGRESS_DIALOG );
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
    ** Create options menu for sharing, refreshing and the playlist modes.
    */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu
    ) {
        // Share is kept as an action when shareMenuVisible; the refresh item is kept only when
        // needRefreshAction is set, and its stored reference lets showRefreshAction work, which
        // runs now if it was requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu );

        if ( shareMenuVisible ) {
            MenuItem item = menu.findItem( R.id.share);
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
                item.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( progressStartPending ) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );
    }

    @Override
    public void onDestroy(
    ) {
        // Cancels a running info task and clears the fetch state and service reference before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
    ** Perform action when user selects an item from the options menu.
    */
    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    ) {
        // Items that set handled stop here; the shuffle items, and the repeat items while there is
        // no playlist, also reach the superclass.
        boolean handled = false;
        int itemId = item.getItemId();

        if ( itemId == R.id.share ) {
            String label = "";
            // Share text prefers what the service is playing, even from another list: the
            // now-playing text in listening_to unless it is no_track, plus the uri of a remote
            // item. Without a service track, the playlist's current item is labelled by
            // buildTrackLabel; an empty result falls back to the app name.
            if ( audioService != null && audioService.hasTrack() ) {
                String itemTitle = audioService.getNowPlayingText();
                if ( itemTitle != null && itemTitle.length() > 0
                        && !itemTitle.equals(getString( R.string.no_track ))) {
                    label = getString( R.string.listening_to, itemTitle );
                }

                // append the shareable uri
                AudioItem playingItem = audioService.getCurrentItem();
                if ( playingItem != null && playingItem.isRemote() ) {
                    if ( label.length() > 0 ) {
                        label += " ";
                    }
                    label += playingItem.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                label = buildTrackLabel( playlist.getCurrentItem() );
            }
            if ( label.length() == 0 ) {
                label = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
            }

            handled = true;
            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, label );
            startActivity(shareIntent);
        }
        else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if ( itemId == R.id.goto_current_track ) {
            handled = true;
            // This item only shows a toast.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        }
        else if ( itemId == R.id.refresh ) {
            handled = true;
            // The position is saved before expanding so refreshPlaylistAdapter can scroll the
            // rebuilt list back to it.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if ( itemId == R.id.shuffle_mode_on ) {
            // change shuffle mode; the menu handles checking the item
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        }
        else if ( itemId == R.id.shuffle_mode_off ) {
            // change shuffle mode; the menu handles checking the item
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        }
        else if ( itemId == R.id.repeat_mode_single ) {
            // Repeat choices apply only once a playlist exists.
            if ( playlist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            }
        }
        else if ( itemId == R.id.repeat_mode_all ) {
            if ( playlist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            }
        }
        else if ( itemId == R.id.repeat_mode_off ) {
            if ( playlist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(
    ) {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition finds it after a
        // refresh or restart.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog
    ) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of a managed dialog: for track info it fills the fields, for
        // the progress dialog it starts the fetch whose result later shows track info.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the dialog is not meant to be visible or its view was never made.
                if ( ! showingTrackInfo || trackInfoView == null ) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    // An empty or missing title shows track_has_no_title.
                    if ( trackInfoTitle == null || ( trackInfoTitle.length() == 0 ) ) {
                        textView.setText( R.string.track_has_no_title );
                    }
                    else {
                        textView.setText( trackInfoTitle );
                    }
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each section's heading, divider and text are shown together only when the text
                // is non-empty, and hidden together otherwise; the same pattern repeats for album,
                // year, stream and description.
                if ( trackInfoArtist != null && (trackInfoArtist.length() > 0) ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && (trackInfoAlbum.length() > 0) ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && (trackInfoYear.length() > 0) ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0) ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && (trackInfoDescription.length() > 0) ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                }
                else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }

                break;

            case SHOW_PROGRESS_DIALOG:
                final AudioItem trackItem = gettingTrackInfoItem;
                // No item means no fetch: the dialog is removed through a post, outside this
                // prepare callback.
                if ( trackItem == null ) {
                    if (mainHandler != null) {
                        mainHandler.post( new Runnable() {
                            @Override public void run() {
                                removeDialog( SHOW_PROGRESS_DIALOG );
                            }
                        });
                    }
                    break;
                }

                if ( trackItem.type.isLiveStream() ) {
                    // only request stream info if this url hasn't failed before
                    if ( hasChangedHtml( trackItem.uri ) ) {
                        // Streams get a network status lookup unless the uri failed before, in
                        // which case the dialog moves straight to empty stream info. A null result
                        // records the uri as bad and still shows the dialog with the item title
                        // only.
                        gettingTrackInfoItem = trackItem;
                        StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                if ( result == null ) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo( trackItem, result );
                            }

                            // A status page that could not be read (-1) or understood (-3) records
                            // the url too, so hasChangedHtml skips it next time.
                            @Override
                            public void onError(String html, int code) {
                                if ( code == -1 || code == -3 ) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // The task is kept so cancelling the progress dialog can stop it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute( new String[]{ trackItem.uri } );
                    }
                    else {
                        showTrackInfo( trackItem, StreamInfo.empty() );
                    }
                    break;
                }

                gettingTrackInfoItem = trackItem;
                // Files and assets are read by an info task whose callback closes the progress
                // dialog, uses the returned title unless it is empty, keeps the item's own
                // description and shows the info dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog( SHOW_PROGRESS_DIALOG );
                        // Example: info with an empty title and item title "Intro" gives "Intro";
                        // a null info leaves album, artist and year empty.
                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : trackItem.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog( TRACK_INFO_DIALOG );
                    }
                };
                // Assets are opened as a file descriptor under the playlist's folder when one is
                // set, otherwise at the root of assets; other items pass their uri to
                // FileInfoTask.
                if ( trackItem.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String name = trackItem.uri;
                        String mediaFolder = playlist.folder;
                        String assetPath = mediaFolder != null && ! "".equals( mediaFolder )
                                ? mediaFolder + "/" + name : name;
                        task.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                    } catch ( IOException e ) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // is shown with empty stream info, so the spinner does not stay up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if ( mainHandler != null ) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo( trackItem, StreamInfo.empty() );
                                }
                            });
                        }
                    }
                }
                else {
                    FileInfoTask task = new FileInfoTask(listener);
                    trackInfoTask = task;
                    task.execute( new String[]{ trackItem.uri } );
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu item matching the effective shuffle and repeat modes each time the
        // menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off item.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int itemId = ( mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem( itemId );
                if ( item != null ) {
                    // tick whichever item matches current shuffle mode
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId;
                switch ( mode ) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem( itemId );
                if ( item != null ) {
                    // tick whichever item matches current repeat mode
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The request code is the context group used when asking, and the track comes from
        // pendingTrackIndex stored then. Only a grant of the first permission sets the sound; a
        // denial does nothing, and the pending request is cleared in all cases. Other codes go to
        // the superclass.
        switch ( requestCode ) {
            case CONTEXT_SET_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case CONTEXT_SET_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case CONTEXT_SET_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // clear this request as we've set/not set ringtone in code above
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: an EXPANDED status expands again and a
        // SAVED status loads the file with the one-day limit; any other status leaves the list as
        // it is.
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio466033_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad( PLAYLIST_CACHE_MILLISECS );
            }
        }
    }

    @Override protected void onRestoreInstanceState(
            Bundle savedInstanceState
    ) {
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

    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState
    ) {
        // Keys here must match those read in onCreate, including LastBad7Html. The info item is
        // stored only while a fetch is running, and the scroll offset only while the dialog is
        // showing, read from its live ScrollView.
        super.onSaveInstanceState( savedInstanceState );
        if ( gettingTrackInfoItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && (trackInfoView != null) ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each, and the
     * null and flag checks keep a repeated start from binding or registering twice.
     */
    @Override public void onStart() {
        super.onStart();
        // read streaming mode setting here in case it's changed...
        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the binding intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if ( !cacheBound ) {
            // The return value records whether a binding is expected, so onStop unbinds only then.
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // listen for AudioService broadcasts
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev180329.app893586.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter );
            }
        }

        // Draws the controls now; if the service is not connected yet this shows the stopped state
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    /*
    ** Called once the activity is no longer visible on screen.
    */
    @Override public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the
        // cache sync, unbinds both services, unregisters the receivers and stops the blink.
        // trackTitleView and seekBar are dropped so the next start looks them up again.
        super.onStop();

        if ( playlistExpandable && ! Audio466033_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if ( serviceBound ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
            audioCacheService = null;
        }

        // stop listening to broadcasts
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // stop blinking; onServiceConnected starts it again if still paused
        resetTimeDisplay();
        if ( blinkHelper != null ) {
            blinkHelper.stop();
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Colour the player controls once the toolbar colours are known.
     * @param colour toolbar colour, or -1 if none is available
     * @param appColor colour for the controls
     */
    @Override
    protected void onToolbarSwatchReady(
            int colour,
            int appColor
    ) {
        // A colour of -1 leaves the control bar background unchanged; the app colour is always
        // passed to applyThemeColors, where -1 again means use the toolbar theme.
        if ( colour != -1 ) {
            toolbarColor = colour;
            LinearLayout transportBar = (LinearLayout) findViewById( R.id.music_controls );
            if ( transportBar != null ) {
                transportBar.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( appColor );
    }

    /*
    ** Don't finish() on user leave hint.
    */
    @Override protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }
}
