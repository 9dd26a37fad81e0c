/*
 * Drives an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with a second bound AudioCacheService for downloads and cache state.
 * onCreate builds the controls and either builds the playlist from resource arrays or asks a
 * PlaylistManager service to load or expand it. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them again. Playback state
 * flows back from the service as local broadcasts and through refreshPlaybackUi, which enables
 * live progress only while the service holds this activity's playlist. Shuffle and repeat modes
 * persist in shared preferences, and setting a track as a ringtone, notification or alarm sound
 * passes through write-settings and storage-permission round-trips that carry the chosen action in
 * two pending fields.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu with the row position. Most state lives in fields shared between lifecycle
 * callbacks, the two ServiceConnections, the broadcast receivers and the inner CacheSyncTask.
 */
public class Audioplayer_1616054657_f8256b7656 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the playlist rows. setupRecyclerAdapter creates or refills its PlaylistAdapter, and
     * many handlers call notifyDataSetChanged on it after playback or cache state changes so the
     * rows redraw. CacheSyncTask reads it through its activity reference.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager for the list; saveListPosition and restoreListPosition use it to store
     * and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop set it back to null, and
     * refreshPlaybackUi treats null as a sign that the title should be refilled from the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * The analytics type is the constant "Audio", and the title comes from the activity title
     * string resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Derives the event name from the same type string: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1616054657_f8256b7656_activity_title);
    }

    /**
     * Replaced in every onStart by the player type read from PodcastPreferences; STREAM is only
     * the value before the first onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * -1 until onCreate looks up the app name id.
     */
    int appNameId = -1;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index to play automatically, read from the launching intent's "AutoPlayTrack" extra;
     * -1 means none. Whichever of onServiceConnected and setupRecyclerAdapter first sees both a
     * playlist and a bound service consumes it and sets it back to -1, so the intent starts at
     * most one track per onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them. Both are
     * looked up again whenever the field is null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The activity's playlist. onServiceConnected swaps it for the service's own instance when
     * both describe the same playlist, and load or expand broadcasts swap it for the
     * PlaylistManager's current playlist, so code must not hold an old reference across those
     * events.
     */
    private Playlist playlist;
    /**
     * Bound playback service, set in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so a null check here does not tell whether
     * the binding is live.
     */
    private AudioService audioService;
    /**
     * Bound cache service; onStop sets it to null after unbinding. While it is null, the download,
     * delete and cache-and-play actions fall back to startService intents with the same data.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a
     * bindService call already made, so onStart and playTrackAt do not bind twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService for the cache, so a bind that failed is retried on the next
     * onStart; onServiceDisconnected and onStop set it back to false.
     */
    private boolean cacheBound;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether onCreate loads or builds the playlist, whether onStop saves it and whether
     * onRestart reloads it, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view is expanded and collapsed as the busy indicator. It is
     * null until the menu exists, or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu replays the
     * animation once refreshMenuItem is found. It is saved across recreation, so an expansion
     * started before a rotation still shows progress.
     */
    private boolean startProgressWhenReady;

    /**
     * Tint for active controls and text; secondaryColor tints inactive indicators. Both keep these
     * starting values until applyThemeColors replaces them from the toolbar theme or the toolbar
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Background applied to the controls bar when onToolbarSwatchReady reports a colour other than
     * -1.
     */
    private int controlsBackgroundColor;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * These flags gate both the context menu entries in onCreateContextMenu and their handling in
     * onContextItemSelected, so a menu item acts only while its flag is still true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity, so it posts to the main thread's looper; track info callbacks use
     * it to run dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Starts blinking the current-time text and needs currentTimeView already looked up; otherwise
     * nothing starts. The view is made visible first so the blink begins from a shown state.
     */
    private void startTitleBlink () {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the blink ticks without resetting visibility, so the time text stays as the last tick
     * left it.
     */
    private void stopTitleBlink () {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Visibility applied on the next blink tick; each tick applies it and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick sets the time view from titleBlinkVisible and then inverts the flag. Starting from
     * false, tick one hides the text, tick two shows it, and so on; the tick interval belongs to
     * BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshes the seek bar and current-time text from the service's position, then reposts
     * itself after 1000 ms only while the service reports playing. The loop therefore ends on its
     * own after a pause or stop, and refreshPlaybackUi starts it again. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On API 23 and later, writing system settings needs a grant from the system settings screen,
     * checked with Settings.System.canWrite. Below that the permission is granted at install time,
     * so true is returned.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * The ringtone-type request code and the row chosen in the context menu, carried across the
     * settings screen and the permission prompt. -1 means nothing is pending, and every cancel,
     * denial and completion path sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds an OK/Cancel dialog whose two buttons share one listener that tells them apart by the
     * which argument; the cancel listener covers back-press or a touch outside.
     */
    private void showPermissionDialog (String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen.
     * Only the positive button keeps the pending values, because onActivityResult reads them when
     * the screen returns with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void showWriteSettingsDialog (int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this application id, so it
                        // must match the package the app is installed under.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));

                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, listener, onCancelListener);
    }

    /**
     * These codes serve three roles: pendingPermissionType values, the requestCode given to
     * requestPermissions, and the switch keys that map back to RingtoneManager types in
     * checkStoragePermission and onRequestPermissionsResult.
     */
    private final static int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private final static int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Goes one of three ways for WRITE_EXTERNAL_STORAGE. Without the permission and with a
     * rationale due, it explains before requesting; without it and with no rationale, it requests
     * at once. In both cases the pending fields stay set for onRequestPermissionsResult. With the
     * permission already granted, it sets the sound immediately and clears the pending fields
     * itself.
     */
    private void checkStoragePermission(int requestCodeType, int trackIndex) {
        pendingPermissionType = requestCodeType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale dialog: OK requests the permission with the pending type as request
                // code, while Cancel or dismissing drops the pending action.
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audioplayer_1616054657_f8256b7656.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(msg, listener, onCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeType);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCodeType) {
                // Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
                // TYPE_ALARM; any other code sets nothing.
                case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                    setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                    setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case STORAGE_PERMISSION_REQUEST_ALARM: {
                    setRingtoneOrSound (trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
                }
            }

            // The action completed synchronously, so nothing remains pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On connecting to the cache service, it takes the service instance from the ServiceBinder,
     * selects the cache data file and merges this screen's own cache file into it. It then starts
     * a CacheSyncTask that reconciles cache records with the current playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile ("audio_cache.dat");

            audioCacheService.mergeCacheFile ("Audioplayer_1616054657_f8256b7656_cache.dat");
            // A new task is created on every connection. The task holds the activity through its
            // field, and onStop cancels it.
            cacheTask = new CacheSyncTask ();
            cacheTask.activity = Audioplayer_1616054657_f8256b7656.this;
            cacheTask.execute ();
        }

        // Clearing cacheBound lets the next onStart bind again; audioCacheService itself is left
        // unchanged.
        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;

            cacheLoader = null;
        }
    };

    private TrackInfoLoader cacheLoader;

    /**
     * On connection the order matters. It stores the service so later helpers see it, refreshes
     * the controls and reconciles the activity's playlist with the service's. Only then does it
     * start any requested autoplay, so playTrackAt finds both the playlist and the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // When the service is paused on this playlist, any blinking left from earlier state is
            // stopped, so a paused track shows a steady time.
            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist ();

                // There are three outcomes. If the service holds a non-empty list that is the same
                // playlist, the activity adopts the service's instance so both share the current
                // index and state. If it holds a non-empty, different playlist, both are left
                // alone and the other playlist keeps playing. If it holds none or an empty one,
                // the activity's playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //"servicePlaylist" created by service is current
                        playlist = servicePlaylist;
                        // Every hand-over or adoption of a playlist in this class resets
                        // resumePosition to 0 and turns auto-resume off in the service.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    //service wasn't playing current playlist
                    audioService.setPlaylist (playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track index wins over the pending first-track start. Both are
                // cleared after use, so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can fall back to its modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Sets the playlist's current index and takes the row's item from the adapter, so the index is
     * an adapter position; it needs both that item and a service. The playlist is handed to the
     * service, and a play intent with the index goes through startService, so the service keeps
     * running after the activity unbinds. If the service is not bound yet, the same intent binds
     * it, and the controls refresh later in onServiceConnected.
     */
    private void playTrackAt (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currItem = adapter != null ? (AudioItem) adapter.getItem (index) : null;

        if (currItem != null && audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService (playIntent);

            // Dropping the cached title view makes refreshPlaybackUi refill the title from the
            // service's now-playing text.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example with an empty
     * list), in this activity's private preferences, together with the player state name and
     * current index. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListPosition () {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Scrolls to the stored row, or to row 0 when nothing was stored. It runs after the adapter is
     * set, so the target row exists.
     */
    private void restoreListPosition () {
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences; it holds the shuffle and repeat modes
     * under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences () {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to SEQUENTIAL when the key is absent. Enum.valueOf
     * throws IllegalArgumentException for a name that matches no constant. It returns null only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode () {
        Playlist.ShuffleMode retVal = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return retVal;
    }

    /**
     * The stored mode wins whenever preferences are available. The playlist's mode, then the
     * service's mode, then SEQUENTIAL are used only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode retVal = loadSavedShuffleMode();

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    retVal = audioService.getShuffleMode();
                }
                else {
                    retVal = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return retVal;
    }

    /**
     * Applies a mode to the activity's playlist and then to the service's playlist, redraws the
     * indicator, stores the mode and shows msg if it is not empty. The service list is reshuffled
     * only when its order differs from the activity's, or when there is no activity playlist. When
     * onServiceConnected adopted the service's instance, both are the same object, which was just
     * shuffled above and is not shuffled twice.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle ();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regen = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

                if (regen) {
                    serviceList.shuffle ();
                }
            }
        }

        updateShuffleIndicator (mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", mode.name());

                editor.commit ();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; every other mode resets the
     * shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Same scheme as loadSavedShuffleMode but for REPEAT_MODE, defaulting to OFF; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode () {
        Playlist.RepeatMode retVal = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            retVal = Playlist.RepeatMode.valueOf(prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return retVal;
    }

    /**
     * Preferences come first. The playlist's mode, the service's mode and OFF are fallbacks used
     * only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode retVal = loadSavedRepeatMode();

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    retVal = audioService.getRepeatMode();
                }
                else {
                    retVal = Playlist.RepeatMode.OFF;
                }
            }
        }

        return retVal;
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through a
     * playlist field. The activity playlist, indicator and preferences follow, and msg is shown
     * only when it is not empty.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);


        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", mode.name());

                editor.commit ();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Creates the shared Toast on first use with empty text, then sets the real text; null or
     * empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing. refreshPlaybackUi, the Stopped state and
     * the now-playing handler compare it with the no_track placeholder, and it is saved in the
     * instance state.
     */
    private void setTrackTitle (String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText (title);
        }
    }

    /**
     * Lazy lookup; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText (text);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00; the bar is looked up again if onStop dropped it.
     */
    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as the activity's.
     * Seeking, previous and next through the service, and every AudioServiceReceiver broadcast are
     * gated on it.
     */
    private boolean serviceHasThisPlaylist () {
        return (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) ));
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount fails the
     * check.
     */
    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any type other than the
     * three handled throws IllegalArgumentException, and this class only passes those three.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones, that the device has a phone radio. When all
     * pass, it hands the item, the playlist folder and the type to SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneOrSound (int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText (this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText (this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Expands the refresh item's action view. When the menu does not exist yet,
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation () {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred start, so a pending request cannot restart
     * the animation after the work has ended.
     */
    private void stopRefreshAnimation () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds the share text from the item's tags. With title "Song", artist "A" and year "1999",
     * the details read "Song (A, 1999)". Album "B" alone gives "Song (B)", and a year alone gives
     * "Song (1999)". A remote item adds a space and its URI, and with no title only the URI is
     * used. The result is always wrapped in the listening_to format string.
     */
    private String buildShareText (AudioItem item) {
        String text = "";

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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's item path.
     */
    private boolean cachedFileExists (String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the
     * service's list differs from the activity's but is the same playlist as newPlaylist, it finds
     * the current track again. A service list of another playlist makes it return without handing
     * anything over, and a service with no list gets newPlaylist directly.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // If the item at the service's index is not the service's current item, that
                    // item is searched in newPlaylist. Example: the service's index is 3, but its
                    // current item now sits at index 5; indexOf finds 5 (or indexOfUri does, when
                    // the item objects differ), and 5 becomes the current index.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex (currentTrack);
                    }
                }

                // The new list takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set when a non-configuration instance is retained, and reset in onPause.
     */
    private boolean retainingInstance;

    private static boolean shouldAutoPlay = true;

    /**
     * Runs before onStart binds the services, so audioService is still null here and any autoplay
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1616054657_f8256b7656_activity_title);

        // Inflates the controls layout into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force a
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once per instance and used later for the share fallback
        // text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo = false;

        // Restores the track info dialog state. A saved gettingTrackInfo means a lookup was
        // running; this counts as showing info and makes the playlist load below pass a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString ("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            // The saved status text goes back into the title view at once, before the service
            // reports anything.
            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the PlaylistManager is idle, an expandable playlist is requested from it
        // asynchronously and is taken up in PlaylistManagerReceiver, while a fixed playlist is
        // built right here from the resource arrays. When the manager is busy, nothing is started:
        // the flags are recomputed only on a fresh start, and the refresh indicator shows while it
        // expands.
        if (!Audioplayer_1616054657_f8256b7656_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616054657_f8256b7656_track_types, R.array.Audioplayer_1616054657_f8256b7656_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                //only expand playlist if it's older than a day (86400000 milliseconds)

                if (showingTrackInfo || showingInfo) {
                    // With the track info dialog showing or being fetched, a maximum age of 0 is
                    // passed instead of one day.
                    loadPlaylist(0);
                }
                else {
                    loadPlaylist(86400000);
                }
            }
            else {
                // Builds the fixed playlist from the four parallel resource arrays under the key
                // shared with expandPlaylist, takes the saved shuffle and repeat modes, and shows
                // the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1616054657_f8256b7656/playlist_74";
                expander = expander.fromResources(this, R.array.Audioplayer_1616054657_f8256b7656_track_files, R.array.Audioplayer_1616054657_f8256b7656_track_titles, R.array.Audioplayer_1616054657_f8256b7656_track_descriptions, R.array.Audioplayer_1616054657_f8256b7656_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                setupRecyclerAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audioplayer_1616054657_f8256b7656_track_types, R.array.Audioplayer_1616054657_f8256b7656_track_files);
                // On recreation the saved values are kept instead.
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1616054657_f8256b7656_PlaylistManager.isExpanding (this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // lastRotation keeps -1 when no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation ();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A toolbarColor of -1 means the primary colour is derived from the toolbar theme; any other
     * value is used as is. The secondary colour is derived from the primary through the same
     * theme, or equals it when the theme attribute is missing. Playback controls and time texts
     * get the primary tint, and the shuffle and repeat indicators get the secondary.
     */
    private void applyThemeColors (int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = foregroundColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the adapter once, passing this activity as both listeners, or gives the existing
     * adapter the new playlist, then restores the scroll position. Autoplay runs only when the
     * service is stopped, or paused on another playlist. A track of this playlist that is playing
     * or paused is left alone, but autoPlayTrack is consumed either way.
     */
    private void setupRecyclerAdapter () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1616054657_f8256b7656);
                recyclerView.setAdapter(adapter);
            }
            else {
                //adapter already exists
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean playingCurrentPlaylist = playlist.isSamePlaylist (servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean playingCurrentPlaylist = playlist.isSamePlaylist (servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs. showDialog runs onCreateDialog only once per id until
     * removeDialog, but runs onPrepareDialog every time, so the trackInfo fields must be set
     * before showDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Can be called from a lookup callback. Task state is cleared at once, and the switch from the
     * progress dialog to the info dialog is posted to the handler.
     */
    void showTrackInfo (final AudioItem item, final StreamInfo trackResult) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    setTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasChangedHtml (item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a stream result. Only the exact StreamInfo.empty() instance
     * counts as empty, because the check compares references.
     */
    private void setTrackInfo (AudioItem playingItem, StreamInfo trackResult) {
        String info;

        if (trackResult != null && trackResult != StreamInfo.empty()) {
            String sep = System.getProperty ("line.separator");

            // A non-empty song title is appended after two line separators: item "Radio" with song
            // "Tune" gives "Radio", a blank line, then "Tune". An empty song title leaves the item
            // title alone.
            trackInfoTitle = trackResult.getSongTitle ().length() > 0 ? (playingItem.title + sep + sep + trackResult.getSongTitle()) : playingItem.title;

            // Five status lines joined by the platform line separator, with none after the last:
            // online state, current and unique listeners, peak, maximum and bitrate.
            StringBuilder sb = new StringBuilder();

            // A status of 0 is shown as offline, and any other value as online.
            boolean streamOnline = trackResult.status != 0;
            sb.append(getString(streamOnline ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(sep);

            sb.append(getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners));
            sb.append(sep);

            sb.append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners));
            sb.append(sep);

            sb.append(getString(R.string.metadata_max_listeners, trackResult.maxListeners));
            sb.append(sep);

            sb.append(getString(R.string.metadata_bitrate, trackResult.bitrate));

            info = sb.toString();
        }
        else {
            trackInfoTitle = playingItem.title;
            info = "";
        }

        trackInfoShoutcast = info;

        // Stream info has no tag fields, so artist, album and year are blanked and onPrepareDialog
        // hides their sections; the description still comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playingItem.description;
    }

    /**
     * Binds the playback service with the START action and player type 0, binds the cache service,
     * registers the receivers and refreshes the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        streamingMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true from here until onStop clears it, so it blocks a second bind
        // both while connecting and while connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

            bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection then sets the cache files.
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start and stop pair registers it once. LocalBroadcastManager
        // delivers only broadcasts sent inside this process.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the PlaylistManager's load, expand, save and error results.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasPhone () {
        TelephonyManager  tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this playlist, it enables
     * seeking, shows the position and duration, and starts the progress loop while playing.
     * Otherwise it disables the bar, zeroes the times, shows the no_track text with blinking and
     * redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int totalDuration = audioService.getDuration();
                    // Max and progress share the units of getDuration and getPosition, so
                    // the thumb position is the playback position.
                    seekBar.setMax(totalDuration);

                    // The title is refilled only when the view was dropped, no status exists, or
                    // the status is the no_track placeholder, so an error message or other text
                    // set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.format(pos);
                        setCurrentTimeText(posStr);
                    }
                    else {
                        seekBar.setProgress (0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    String totalStr = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(totalStr);

                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing; progressUpdater stops
                        // itself once playback does.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress (0);
                }

                // A new listener replaces any earlier one on each refresh, and only user drags
                // act. The seek is sent only while the service still has this playlist; this is
                // checked again because it can change while the listener lives. The time text
                // follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHasThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String posStr = TimeFormatter.format(progress);
                                setCurrentTimeText(posStr);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons (audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service has this playlist; otherwise
     * play shows. Exactly one of the two is visible, so a Preparing broadcast passing true already
     * swaps to pause.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = (playing && this.serviceHasThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility (showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(!showPause ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
     * cached views and stops the refresh indicator.
     */
    @Override
    public void onStop () {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1616054657_f8256b7656_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService (audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so the next onStart and later broadcasts look them up afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it after
     * recreation.
     */
    @Override
    public void onPause () {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState (Bundle in) {
        super.onRestoreInstanceState(in);
    }

    /**
     * On return from the write-settings screen, the permission is checked again rather than read
     * from resultCode. If it is granted and an action is pending, the flow continues into the
     * storage-permission check; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to its sound type and sets it for the pending row when the first
     * result is a grant; an empty result array counts as a denial. The pending fields are cleared
     * after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches the control buttons by view id. Play hands the activity's playlist to the service
     * and starts the current index, or index 0 without a playlist. Pause and stop only send the
     * service's actions.
     */
    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService (playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService (pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist. Otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    /**
     * Saves the keys that onCreate restores. The dialog's scroll offset is read from the live view
     * only while the info dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState (Bundle out) {
        super.onSaveInstanceState (out);

        if (gettingTrackInfo != null) {
            out.putParcelable ("GettingTrackInfo", gettingTrackInfo);
        }

        out.putString ("LastBad7Html", lastBadHtml);

        out.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY ();
                out.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Group ids of context menu items: each item's group names the action, and its item id carries
     * the row position, which onContextItemSelected reads back. onCreateContextMenu adds items
     * from groups 6, 1, 2, 3 and 4, and onContextItemSelected also handles the other groups.
     */
    private static final int RINGTONE_ITEM_GROUP = 1;
    private static final int NOTIFICATION_ITEM_GROUP = 2;
    private static final int ALARM_ITEM_GROUP = 3;
    private static final int SHARE_ITEM_GROUP = 4;
    private static final int TRACK_INFO_ITEM_GROUP = 6;
    private static final int CACHE_AND_PLAY_ITEM_GROUP = 11;
    private static final int DOWNLOAD_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_GROUP = 13;
    private static final int PLAY_CURRENT_TRACK_ITEM_GROUP = 14;
    private static final int PLAY_TRACK_ITEM_GROUP = 15;
    private static final int PAUSE_ITEM_GROUP = 16;
    private static final int STOP_ITEM_GROUP = 17;
    private static final int RESTART_ITEM_GROUP = 18;
    private static final int DELETE_CACHED_ITEM_GROUP = 19;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt (position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid row. The header shows the item's title, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(RINGTONE_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add (ALARM_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position; -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting gettingTrackInfo before showDialog matters, because onPrepareDialog for
                // the progress dialog reads it to start the lookup.
                case TRACK_INFO_ITEM_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    break;
                }

                case RINGTONE_ITEM_GROUP: {
                    if (ringtoneEnabled) {
                        // Sound actions first need the write-settings permission and then storage;
                        // the second step also runs after the settings screen returns.
                        if (canWriteSettings ()) {
                            checkStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else {
                            showWriteSettingsDialog(STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }

                    break;
                }

                case NOTIFICATION_ITEM_GROUP: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings ()) {
                            checkStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                        else {
                            showWriteSettingsDialog(STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }

                    break;
                }

                case ALARM_ITEM_GROUP: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings ()) {
                            checkStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, position);
                        }
                        else {
                            showWriteSettingsDialog(STORAGE_PERMISSION_REQUEST_ALARM, position);
                        }
                    }

                    break;
                }

                // Shares the row as plain text. An empty text falls back to the listening_to
                // string with the app name, and a missing item or playlist shows an error toast.
                case SHARE_ITEM_GROUP: {
                    if (shareEnabled) {
                        int strId = 0;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String msg = buildShareText(itemToShare);
                                if (msg.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    msg = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                strId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            strId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        else {
                            Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case CACHE_AND_PLAY_ITEM_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Cache-and-play covers only downloadable items that are not live streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate codes from RequestCodes.next keep the play and load
                            // PendingIntents apart from each other and from earlier ones, since
                            // PendingIntents with equal intents and request codes are shared.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // playback starts once the download has finished
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                            // The play intent carries the playlist id, the manager's action prefix
                            // and the title, together with a pending intent that loads the saved
                            // playlist file.
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1616054657_f8256b7656_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1616054657_f8256b7656_PlaylistManager.createLoadIntent(this, "Audioplayer_1616054657_f8256b7656_playlist.json");
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlay != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent carrying autoplay and the pending
                                // play intent asks the service to do the same.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                }
                                else {
                                    Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(i);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case DOWNLOAD_ITEM_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download without playback, through either the bound service
                            // or a DOWNLOAD intent with autoplay off.
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case CANCEL_DOWNLOAD_ITEM_GROUP: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case PLAY_CURRENT_TRACK_ITEM_GROUP:
                case PLAY_TRACK_ITEM_GROUP: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case PAUSE_ITEM_GROUP: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService (i);
                    }

                    break;
                }

                case STOP_ITEM_GROUP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService (i);
                    }

                    break;
                }

                // If the row is the current track of the service's playlist, restart seeks to 0
                // and, when the cache service is bound, clears the cached progress for the row's
                // URI. Any other row only has its cached progress cleared. The rows redraw only
                // when something changed.
                case RESTART_ITEM_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);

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

                case DELETE_CACHED_ITEM_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting a cached file goes through the bound service or a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                            else {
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

        return super.onContextItemSelected(item);
    }

    /**
     * Pins the share action with its icon or removes it. It keeps the refresh item only when
     * needRefreshAction is set, and replays a refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem (R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkedItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem (R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;

                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;

                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;

                        break;
                    }
                }

                MenuItem checkedItem = repeatSubMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                retVal = true;

                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so the reloaded list can return to
                // it.
                saveListPosition ();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                retVal = true;

                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat menu items act only with a playlist; otherwise the superclass handles the
                // item.
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);

                    retVal = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);

                    retVal = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);

                    retVal = true;
                }

                break;
            }

            // If the service has a track, shares what it plays: its now-playing text unless that
            // is the no_track placeholder, plus the URI of a remote item. Otherwise the playlist's
            // current item is described, and with nothing to describe the app name is used.
            case R.id.share: {
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    AudioItem tempItem;

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    tempItem = audioService.getCurrentItem ();
                    if (tempItem != null && tempItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += ' ';
                        }

                        msg += tempItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem itemToShare = playlist.getCurrentItem();
                    msg = buildShareText (itemToShare);
                }

                if (msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                retVal = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                retVal = true;

                break;
            }
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Cancels a running track info lookup and drops the item and service references before the
     * superclass runs.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        // The blinker's handler would otherwise keep ticking after the activity is gone.
        stopTitleBlink();

        super.onDestroy ();
    }

    /**
     * Creates each managed dialog once per id; removeDialog makes the next showDialog create it
     * again. The info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and closing the dialog either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog retVal = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };

                retVal = new AlertDialog.Builder (this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton (android.R.string.ok, listener).setOnCancelListener(onCancelListener).create();

                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog dlg = new ProgressDialog (this);
                dlg.setMessage (getString(R.string.getting_track_info));
                dlg.setIndeterminate (true);

                // Cancelling the progress dialog stops the lookup and removes the dialog only when
                // a task is running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                retVal = dlg;

                break;
            }

            default: {
                retVal = super.onCreateDialog(id);

                break;
            }
        }

        return retVal;
    }

    /**
     * Contents of the track info dialog. They are filled before showDialog and saved across
     * recreation, so a reopened dialog shows the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * For the info dialog, it fills each section from the trackInfo fields. For the progress
     * dialog, it starts the lookup for gettingTrackInfo, choosing a stream query for live streams
     * and a tag reader for assets or files.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Returns early when the dialog is restored without being marked as showing, or
                // before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View v;
                TextView tv;

                // Each optional section has a heading, a divider and a text. All three show only
                // when the text is non-empty, and hide together otherwise.
                v = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null)
                        v.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null)
                        v.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null)
                        v.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null)
                        v.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (v != null)
                        v.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; before
                            // layout the view has no content height to scroll into.
                            scrollView.post (new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null)
                        v.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                final AudioItem playingItem = gettingTrackInfo;
                if (playingItem != null) {
                    // Live streams are queried for stream info, unless the URI is null or equals
                    // the last one whose lookup failed; in that case the dialog opens at once with
                    // empty stream info.
                    if (playingItem.type.isLiveStream()) {
                        if (hasChangedHtml(playingItem.uri)) {
                            gettingTrackInfo = playingItem;

                            StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    if (result == null || result == StreamInfo.empty()) {
                                        // remember the failing address so it is not requested again
                                        lastBadHtml = playingItem.uri;

                                        showTrackInfo(playingItem, StreamInfo.empty());
                                    }
                                    else {
                                        showTrackInfo(playingItem, result);
                                    }
                                }

                                // A failed lookup also arrives in onStreamInfo as
                                // StreamInfo.empty(), where its address is remembered.
                                @Override
                                public void onError(String html, int code) {
                                }
                            };

                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // and onDestroy can cancel it.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(playingItem.uri);
                        } else {
                            showTrackInfo(playingItem, StreamInfo.empty());
                        }

                        break;
                    }

                    gettingTrackInfo = playingItem;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A sound without readable tags (null) leaves the tag fields empty.
                            final String title = info != null ? info.title : "";
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            // Task state is cleared on the callback's thread, and the dialog
                            // changes are posted to the handler.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                        // An empty tag title falls back to the item's title, and
                                        // the stream info is blanked because tags carry none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : playingItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = playingItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through an AssetFileDescriptor; other items are read by
                    // path from their URI.
                    if (playingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uri = playingItem.uri;
                            String playlistPath = playlist.folder;

                            // A non-empty playlist folder prefixes the asset name: folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                uri = playlistPath + "/" + uri;
                            }

                            // openFd throws FileNotFoundException, an IOException, for a missing
                            // asset and for one stored compressed. The catch then shows the item's
                            // own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            task.execute(afd);
                        } catch (IOException ioex) {
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                        setTrackInfo(playingItem, StreamInfo.empty());
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(playingItem.uri);
                    }
                }
                else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * True when the URI is non-null and differs from the last one that failed; a null URI counts
     * as unchanged.
     */
    private boolean hasChangedHtml (String bad7Html) {
        boolean retVal = false;

        if (bad7Html != null && !bad7Html.equals(lastBadHtml)) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * in-progress async task
     */
    MetadataTask trackInfoTask;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog should run a
     * lookup, and it is saved so recreation still shows the info.
     */
    AudioItem gettingTrackInfo;
    /**
     * Last live-stream URI whose lookup failed; volatile makes a write from one thread visible to
     * the others. It is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Uses the audio_main layout as the screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the activities this screen can navigate up to, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable (this, "material");
    }

    /**
     * A background of -1 means there is no swatch colour, so only the foreground is applied. The
     * foreground always goes through applyThemeColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Requests playing the first track once the playlist and service are ready; it is consumed
     * together with autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad ();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Only expandable playlists react on restart. An EXPANDED status starts a new expansion, a
     * SAVED status loads the saved file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart ();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1616054657_f8256b7656_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                //only expand playlist if it's older than a day (86400000 milliseconds)
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED results.
     */
    private void loadPlaylist (long age) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.LOAD", null, this, Audioplayer_1616054657_f8256b7656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616054657_f8256b7656_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService (intent);
    }

    /**
     * Builds a playlist without the resource arrays, using the shared key and the current modes,
     * and makes it the manager's current playlist. It then sends the four resource array ids and
     * the file name with SAVE_AFTER_EXPANDING set. The refresh indicator runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1616054657_f8256b7656_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1616054657_f8256b7656.this);
        expander.key = "Audioplayer_1616054657_f8256b7656/playlist_74";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audioplayer_1616054657_f8256b7656_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616054657_f8256b7656_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616054657_f8256b7656_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616054657_f8256b7656_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616054657_f8256b7656_track_types);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616054657_f8256b7656_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);

        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static current playlist, and the intent carries
     * only the file name, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.SAVE", null, this, Audioplayer_1616054657_f8256b7656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616054657_f8256b7656_playlist.json");

        Audioplayer_1616054657_f8256b7656_PlaylistManager.setCurrentPlaylist(playlist);

        startService (intent);
    }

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
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the activity's,
     * takes the saved modes, is synced with the service, refills the adapter and redraws the
     * indicators. NOT_LOADED starts an expansion instead, and ERROR with an ERROR_EXPANDING status
     * stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced. A service without a
                // playlist counts as playing this one, so it receives the new list below.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audioplayer_1616054657_f8256b7656.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1616054657_f8256b7656.this.getShuffleMode();

                Playlist pl = Audioplayer_1616054657_f8256b7656_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist (playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // As in onServiceConnected, a paused track of this playlist stops the title
                    // blink.
                    if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audioplayer_1616054657_f8256b7656.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1616054657_f8256b7656.this.getShuffleMode();

                Playlist pl = Audioplayer_1616054657_f8256b7656_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist (playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped even when no playlist came with the broadcast.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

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

    /**
     * Turns playback broadcasts into control updates, and ignores all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, and the title blinks from 0:00
                    // while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText ());
                        }

                        updatePlayPauseButtons(true);

                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String posStr = "0:00";
                        setCurrentTimeText (posStr);
                        break;
                    }

                    // Stopped resets the progress and blanks a real title, but keeps the no_track
                    // placeholder.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        // Playing runs a full refresh, which also starts the progress loop.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        startTitleBlink();

                        break;
                    }

                    // Paused keeps the shown position and stops the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows redraw after any state change, so the playing row's look follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getPosition, and it feeds the
                    // seek bar and the time text together.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

                    seekBar.setProgress (seekPosition);
                    String posStr = TimeFormatter.format(seekPosition);

                    setCurrentTimeText (posStr);
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // stopped blanks the title, as the Stopped state does, unless the placeholder is
                // showing.
                String trackTitle = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle (trackTitle);
            }
            else if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Error messages take the title's place. Because statusText then holds them,
                // refreshPlaybackUi leaves them shown while the title view is cached.
                String errorMsg = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Created on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether any
     * record changed, so onPostExecute redraws the list only in that case. It uses raw AsyncTask
     * types, so the result travels as an Object holding a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read of playlist and service state goes through it.
         */
        Audioplayer_1616054657_f8256b7656 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService service = activity.audioCacheService;
            boolean needsRefresh = false;

            if (currentPlaylist != null && service != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // With the playback service bound, each track's record is checked. Pinned items
                // lose the pin when caching is off or the file is missing. Downloaded unpinned
                // items are pinned when the file exists, or reset to NONE otherwise. Queued items
                // start downloading when auto-download is on, and items marked playing or
                // streaming that the service is not on become STOPPED.
                if (activity.audioService != null) {
                    boolean servicePlayingPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist());
                    // When the service plays another playlist, the item compared against is
                    // AudioItem.empty(), and selectedTrack is only used together with
                    // servicePlayingPlaylist.
                    AudioItem item = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean selectedTrack = track.isSameAs(item);

                        if (service.containsItem(uri)) {
                            CacheItem cacheItem = service.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // a manually kept item loses its flag once its file is gone
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    service.setItemFlag(uri, false);

                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    service.setItemFlag(uri, true);
                                }
                                else {
                                    service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    service.downloadFile(track.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlayingPlaylist || !selectedTrack)) {
                                //if track is not currently playing, it is not actually playing
                                service.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                needsRefresh = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is skipped without a change.
                        if (servicePlayingPlaylist && selectedTrack) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            service.setItemStatus(uri, newState);
                            needsRefresh = true;
                        }
                    }
                }
                else {
                    // Without the playback service, only pins and downloaded records are
                    // reconciled, with the same rules; queue and playing states are left as they
                    // are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (service.containsItem(uri)) {
                            CacheItem cacheItem = service.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // A pinned item whose file is present is left unchanged and
                                    // does not trigger a redraw.
                                    continue;
                                }

                                service.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Only DOWNLOADED records are reconciled here.
                                    continue;
                                }

                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    service.setItemFlag(uri, true);
                                }
                                else {
                                    service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            needsRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needsRefresh;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean needsRefresh = (Boolean) result;

            // Redraws only when the task was not cancelled and a record changed; the result
            // unboxes from the Boolean that doInBackground returned.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True while the track info dialog is open. Its OK button or cancelling clears it, and it is
     * saved so a recreated activity knows to repopulate the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the track info dialog, kept for onPrepareDialog and for reading the
     * scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
}
