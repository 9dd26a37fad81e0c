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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter, so every row tap and long press comes back into the
 * methods below.
 */
public class Audio465982 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    private static boolean initialized = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a swatch other than white arrives, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved and restored with the instance state, and
     * it is compared with the no_track string to decide whether a new title may replace what is
     * shown.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and cleared only in onDestroy, so it can still be set
     * after the service disconnects; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop; a null field means not registered, which stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Non-null only after cacheConnection connects; onStop nulls it, and CacheSyncTask and
     * isCachedFilePresent copy it into a local before use for that reason.
     */
    private AudioCacheService cacheService;
    /**
     * Taken from the return value of bindService, so it is true as soon as a bind is accepted,
     * even before cacheService is set.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started on each cache service connection and cancelled in onStop, so at most one sync
     * started by this activity is referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill the fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo or the file-tag callback fills
     * them, and they go through the instance state so a recreated dialog can be refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Callbacks compare their item with it by identity and
     * drop results that no longer match; it is stored as "GettingTrackInfo" across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling progress dialog 3 or destroying the activity cancels it.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the value passed to onError with code -1 or -3; isNewHtml returns false for a uri
     * equal to it, so dialog 3 then shows empty stream info instead of fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate by Playlist.isExpandable. When true the playlist goes through the
     * manager service: onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready, and the flag
     * is then cleared; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while the menu has one; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu applies it once the item exists, and it survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set true when the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be showing; its OK button and its cancel clear it, and
     * onPrepareDialog does nothing for dialog 2 while it is false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoad;

    /**
     * The view fields are looked up lazily with findViewById on first use; onStop nulls titleView
     * and seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate reads AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set.
     */
    private int pendingRequestId = -1;
    /**
     * List position of the item to use as a sound, -1 when no request is pending; it is always set
     * and cleared together with pendingRequestId.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused by showToast.
     */
    private Toast toast = null;

    /**
     * accentColor and iconColor keep these defaults until applyThemeColors resolves colours from
     * the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested stops onStart from issuing a
     * second bind while the first is still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item stays in the toolbar as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareOnToolbar = true;


    /**
     * Created on the thread that builds the activity, which is the main thread, so posted
     * runnables run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every tick of progressBlinker to alternate the current-time label between shown
     * and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Read from the "AutoPlayTrack" intent extra in onCreate, -1 meaning none; it is used once
     * when both the playlist and the service are ready and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Runs when AudioService binds: it refreshes the controls, starts the blinker for a paused
     * session, reconciles the screen's playlist with the service's, runs any pending auto-play and
     * shows the current shuffle and repeat modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes from a reference held by the binder, and that reference can
            // return null, so the code below checks audioService before each use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect whatever the service is doing at bind time.
            refreshPlaybackUi();

            // A service that is paused on this screen's playlist makes the current time blink, the
            // same as a Paused broadcast does.
            if (audioService != null)
            {
                if (serviceHasThisPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Reconciliation needs both a playlist and a service; without a playlist the pending
            // auto-play stays set until refreshList runs.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist service_playlist = audioService.getPlaylist();
                    // If the service has a non-empty playlist, the screen adopts it only when it
                    // comes from the same source; a playlist from another source is left in the
                    // service and nothing is handed over.
                    if (service_playlist != null && (service_playlist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(service_playlist))
                        {
                            // Adopting the service's instance makes both sides share one object,
                            // so a current index moved by the service is seen here without
                            // copying.
                            playlist = service_playlist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(service_playlist);
                            }

                        }
                    }
                    else
                    {
                        // A service with no playlist or an empty one simply gets this screen's
                        // playlist, with resume position 0 and resuming off.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // An index from the launch intent wins over autoPlayFirst, and both are
                    // cleared after one play so a later reconnection does not start playback
                    // again.
                    if (autoPlayIndex >= 0)
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        // Play first track
                        playTrack(0);
                        autoPlayFirst = false;
                    }

                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which read the saved
            // preference first, so the stored choice shows even when the service's playlist says
            // otherwise.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIcon(mode);

            Playlist.RepeatMode rmode = getRepeatMode();
            updateRepeatIcon(rmode);

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference, which is why
            // playTrack rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: it points the service at its metadata files and then
     * starts a CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set up cache metadata files
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio465982_cache.dat");
            // The task reads activity.cacheService, so it can only start after the field is set
            // above.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio465982.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // pendingLoad is dropped together with the flag, while cacheService itself is cleared
            // only in onStop.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * The blinker's runnable toggles the current-time label on each tick. It is started when
     * playback pauses, and stopBlinking stops it and forces the label visible, so the label never
     * stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is looked up lazily, so nothing blinks before setCurrentTimeText has found
            // it.
            if (currentTimeView != null)
            {
                // Blink the current time
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    // Android won't allow writing settings on API 23 or above unless the user explicitly
    // grants permission. This method determines if such permission has been granted
    private boolean canWriteSettings()
    {
        // Below API 23 no such grant exists, so the default true is kept.
        boolean granted = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = android.provider.Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Returns true when no TelephonyManager is available and false only when it reports
     * PHONE_TYPE_NONE; ringtone entries are offered and allowed only when this is true.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null)
        {
            // A device whose phone type is NONE cannot ring, though notification and alarm sounds
            // are still allowed on it.
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * True only for MEDIA_MOUNTED; any other state, read-only mounts included, counts as
     * unavailable, and setItemAsSound then refuses with a message.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            result = true;
        }
        return result;
    }

    /**
     * Has three outcomes: a rationale dialog, a direct permission request that uses the sound type
     * as request code, or, when storage access is already granted, an immediate setItemAsSound.
     * The pending fields are set first so every later callback knows which row and type to use.
     */
    private void requestRingtoneAccess(final int type, final int position)
    {
        pendingRequestId = type;
        pendingPosition = position;

        // ContextCompat performs the runtime check only on API 23 and above; on older releases an
        // install-time grant counts as granted.
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale comes first only when the platform says the user has already refused
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK sends the request with pendingRequestId as its code,
                // which equals type here, so onRequestPermissionsResult can map it back to a sound
                // type.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE: // Yes
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio465982.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestId);
                                break;

                            // Any button other than OK falls through to the same reset as Cancel.
                            default:
                            case Dialog.BUTTON_NEGATIVE: // No
                                pendingRequestId = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the dialog with back or an outside tap also abandons the request.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestId = -1;
                        pendingPosition = -1;
                    }
                });
                // Both request branches return here and leave the pending fields set;
                // onRequestPermissionsResult reads and clears them.
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        // If we reach this point, permission is already granted
        switch (type)
        {
            // With permission already granted, the type maps straight to a RingtoneManager
            // constant: 1 ringtone, 2 notification, 3 alarm. Any other value sets nothing but
            // still clears the pending fields below.
            case 1: setItemAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setItemAsSound(position, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        // Clear the pending request
        pendingRequestId = -1;
        // Clearing here matters because onActivityResult checks the pending fields to decide
        // whether to resume a request.
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than age
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long age)
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.action.LOAD", null, this, Audio465982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465982_playlist.json");
        // For example 86400000 means one day, the value onCreate and onRestart normally pass;
        // onCreate passes 0 while track info is shown or being fetched.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    /**
     * Called by the stream-info callback. The pending fetch state is cleared at once, and all
     * dialog and view work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo result)
    {
        // Clearing pendingTrackItem here means a second result for the same item fails the
        // identity check in the callback and is ignored.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // Posted because the callback may run off the main thread, while removeDialog and
            // showDialog must run on it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog(3) dismisses the progress dialog and forgets it, so the next
                    // showDialog(3) builds a new one and runs onPrepareDialog again.
                    removeDialog(3);

                    String shoutcastInfo;

                    // The empty marker is compared by reference; it arrives when a stream's status
                    // page is known bad, and then only the track title is shown.
                    if ((result == null) || (result == StreamInfo.empty()))
                    {
                        shoutcastInfo = "";
                        trackInfoTitle = track.title;
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");

                        // A song title is put below the track title after a blank line: for track
                        // "Radio" and song "Tune", the title becomes "Radio", two line separators,
                        // then "Tune".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + newLine + newLine + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // five lines are joined with the platform line separator.
                        shoutcastInfo = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no file tags, so artist, album and year are cleared and
                    // onPrepareDialog hides those sections; the description comes from the
                    // playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new dialog always opens scrolled to the top; only a recreated one restores
                    // a saved offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog skips
                    // filling dialog 2 while it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.uri);

                }
            });
        }
    }

    /**
     * True when url is not null and differs from lastBadHtml. For example, with lastBadHtml null
     * any non-null uri gives true; a null uri always gives false, so dialog 3 then shows empty
     * stream info.
     */
    private boolean isNewHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Used on API 23 and above when the app may not write system settings. It asks first, then
     * opens the system screen with request code 50, and onActivityResult rechecks the grant and
     * resumes through requestRingtoneAccess with the saved type and position.
     */
    private void requestWriteSettingsAccess(final int type, final int position)
    {
        // The pending fields must outlive the trip to the system screen, because onActivityResult
        // reads them to resume.
        pendingRequestId = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE: // Yes
                        // Show system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system screen open on this app's own setting.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        // Code 50 is the only request code onActivityResult handles itself.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case Dialog.BUTTON_NEGATIVE: // No
                        pendingRequestId = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestId = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Sets the mode on the screen's playlist and on the service's, shuffling each when the mode is
     * SHUFFLE, then updates the icon, saves the choice and shows initialText as a toast when it is
     * not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String initialText)
    {
        if (playlist != null)
        {
            // Only a switch to SHUFFLE reorders; switching back to SEQUENTIAL just stores the mode
            // on the playlist.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as this.playlist after onServiceConnected
        // adopted it.
        Playlist service_pl = (audioService != null) ? audioService.getPlaylist() : null;

        if (service_pl != null)
        {
            service_pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When hasSameOrder reports the service's list already matches the freshly
                    // shuffled one, for example when both fields hold the same object, it is not
                    // shuffled a second time; with no screen playlist it is shuffled
                    // unconditionally.
                    if (!service_pl.hasSameOrder(playlist))
                    {
                        service_pl.shuffle();
                    }
                }
                else
                {
                    service_pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The stored name is what getShuffleMode reads first, so it wins over any mode kept in a
        // playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a read right after this call already sees the
                // new mode.
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar toggles show a toast.
        if (initialText != null && initialText.length() > 0)
        {
            showToast(initialText);
        }
    }

    /**
     * Same pattern as setShuffleMode without any reordering: the service, the playlist, the icon
     * and the preference all receive the mode, and a toast shows when initialText is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String initialText)
    {
        // The service gets the mode through its setter, while the screen's playlist field is
        // assigned directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (initialText != null && initialText.length() > 0)
        {
            showToast(initialText);
        }
    }

    /**
     * One Toast is reused: setText followed by show replaces the text on screen, so quick repeated
     * toggles show the latest state instead of queuing several toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // makeText with an empty string only creates the object; its text is set on each call
            // below.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Reuse the toast so it shows the latest text
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OFF, and any value without a case, shows the plain repeat icon in iconColor; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both tinted with accentColor to mark them
     * active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            Drawable indicatorIcon;
            switch (mode)
            {
                default:
                case OFF:
                    indicatorIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(indicatorIcon);
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(indicatorIcon);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(indicatorIcon);
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause; pause is shown only when playing is true and the service
     * holds this screen's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // For example, playing true with a service on another playlist gives showPause false, and
        // the play button stays visible.
        boolean showPause = playing && serviceHasThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {

            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, path is non-empty and the file that the service
     * maps path to exists on disk.
     */
    private boolean isCachedFilePresent(String path)
    {
        // The field is copied once because CacheSyncTask calls this on a worker thread while
        // onStop may null the field.
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getItemPath(path)).exists();
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and not
     * a ringtone on a device without telephony. Only then does it start SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type; each refusal shows its own long
     * toast.
     */
    private void setItemAsSound(int position, int type)
    {
        // The storage check comes first, so a missing mount is reported even when there is no
        // playlist.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so the message names the sound type, such
                    // as ringtone or alarm sound.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On a device without telephony only ringtone requests are refused;
                    // notification and alarm sounds continue below.
                    if (!hasTelephony())
                    {
                        // Ringtones can't be set on devices without telephony
                        if ((type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The service does the work; its result comes back as the RINGTONE_SET or
                    // ERROR broadcast that SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getSoundTypeName throws for values other than the three RingtoneManager types, and
            // every caller passes one of those three.
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first lookup; a missing view is skipped without error.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Works out accentColor and iconColor and tints the controls. White (0xffffffff) means no
     * colour was given, and the toolbar theme's primary colour is used instead; if that theme
     * attribute is missing, accentColor keeps its previous value.
     */
    private void applyThemeColors(int statusBarColor)
    {
        // onCreate passes white, while onToolbarSwatchReady passes the status bar colour it
        // receives.
        if (statusBarColor == 0xffffffff)
        {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0)
            {
                statusBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, res));
                accentColor = statusBarColor;
            }
        }
        else
        {
            accentColor = statusBarColor;
        }

        // iconColor starts as the accent and is replaced by the toolbar theme's secondary colour
        // when the theme resolves, with the accent passed as that lookup's fallback.
        iconColor = accentColor;

        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res), accentColor);
        }

        // Play, pause, title, current time, previous, next and total time take accentColor.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(accentColor);
        }

        TextView playTime = (TextView)findViewById(R.id.time_current);
        if (playTime != null)
        {
            playTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the quieter iconColor; updateShuffleIcon and
        // updateRepeatIcon switch them to accentColor while a mode is active.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }

    }

    /**
     * Caches the current-time view; the blinker and stopBlinking rely on this field being set
     * before they act.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts the track at index through the service. The index is set on playlist first, and the
     * item then comes from the adapter. Nothing is sent when the adapter has no item at that index
     * or when no service is bound. The service gets this screen's playlist with resumePosition 0
     * and resuming off, so the track plays from its start.
     */
    private void playTrack(int index)
    {
        // The index is set on the playlist even when no item or service is found below, so the
        // list's current row can move without playback starting.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The adapter's index is taken to match the playlist's; if it has no item there, nothing
        // is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null)
        {
            // Playback needs a service object; with audioService null the call only moved the
            // playlist's current index.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // The play action and the service class both come from the service object itself,
                // and TRACK_INDEX tells it which track to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling titleView makes the next title update look the view up again, and
                // refreshPlaybackUi's title check then lets the now-playing text replace the
                // title.
                titleView = null;
                // audioService can still be set after a disconnect, so the same intent is used to
                // bind again; bindRequested stops onStart from binding a second time meanwhile.
                if (!serviceBound)
                {
                    bindRequested = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // When already bound the controls are refreshed at once instead of waiting for
                    // a state broadcast.
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String title = getActivityTitleForAnalytics();

    }

    /**
     * Builds the long-press menu for one row. The group id carries the action and the item id
     * carries the row position, and onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;

        // An invalid position adds nothing, so no menu entries appear for it.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);

                if (item != null)
                {
                    // Track info (group 6) is offered only when the row has an item; otherwise a
                    // generic header is used.
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and a telephony-capable device, matching
                // the refusal in setItemAsSound.
                if (ringtoneAllowed)
                {
                    if (hasTelephony())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Decodes a context menu choice: the group id picks the action and the item id is the row
     * position. Groups 11 to 19 are handled here as well; this class's own menu adds only 1, 2, 3,
     * 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int id = item.getItemId();
        // An item id of -1 carries no position and goes straight to the superclass.
        if (id != -1)
        {
            // Each handled group returns true or reaches the return after the switch; unknown
            // groups go to the superclass.
            int groupId = item.getGroupId();

            switch (groupId)
            {
                // The sound groups check the write-settings grant first and then continue at the
                // storage permission, or detour through the system screen when the grant is
                // missing.
                case 1:  // Set ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(1, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(1, id);
                        }
                    }
                    // The event is consumed even when the flag is off, so the superclass never
                    // sees groups 1 to 3.
                    return true;

                case 2:  // Set notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(2, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(2, id);
                        }
                    }
                    return true;

                case 3:  // Set alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(3, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(3, id);
                        }
                    }
                    return true;

                // Shares a text/plain description of the chosen row through ACTION_SEND; a missing
                // item or missing playlist shows an error toast instead.
                case 4:  // Share info
                    if (shareAllowed)
                    {
                        String message = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null)
                            {
                                // describeTrack wraps the text in the listening_to string.
                                String info = describeTrack(trackItem);
                                message = (info.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : info;

                                // ACTION_SEND without a chooser lets the system pick or ask for
                                // the target app.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;

                // Showing dialog 3 triggers onPrepareDialog(3), which starts the fetch for
                // pendingTrackItem.
                case 6:
                    // Track info: but first we have to get the track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it from this field.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:  // Play
                    playTrack(id);

                    String eventName = getEventName();

                    String title = getActivityTitleForAnalytics();

                    break;

                // Pause is sent only when the service's playlist is this one and the row is its
                // current track, so pausing one row never pauses another track.
                case 16:  // Pause
                    if (audioService != null)
                    {
                        // isSamePlaylist compares the source, not the object, so an adopted or
                        // merged playlist still matches.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            // Resume position 0 and auto-resume off are set before each command,
                            // as they are before every other play, pause or stop sent from this
                            // screen.
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent1);
                        }
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null)
                    {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent1);
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other row only the cached progress is reset, and only when the cache
                // service is bound. The rows are redrawn only after a change.
                case 18:  // Stop and uncache
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;

                        // The check of current track and playlist source is the same one pause and
                        // stop use.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                // setProgress2 with 0 resets the stored progress for the row's
                                // uri.
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }

                            refresh = true;

                        }
                        else if (cacheService != null)
                        {
                            // Without the cache service a row that is not the current track is
                            // left as it was.
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;

                // Starts a download only for downloadable items that are not live streams; a bound
                // cache service is called directly, otherwise the service is started with DOWNLOAD
                // and AUTOPLAY false.
                case 12:  // Cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    Intent service_intent = null;

                                    // Started services outlive this activity, so the download
                                    // proceeds even if the bind has not connected yet.
                                    if (cacheService == null)
                                    {
                                        service_intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        service_intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                        service_intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                    }
                                    else
                                    {
                                        // With the bound service the download is requested
                                        // in-process and no intent is built.
                                        cacheService.downloadFile(audioItem.uri);
                                    }

                                    if (service_intent != null)
                                    {
                                        startService(service_intent);
                                    }

                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy of the row's uri, directly when the cache service is
                // bound and through a DELETE intent to it otherwise.
                case 19:  // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            Intent service_intent = null;

                            if (cacheService == null)
                            {
                                service_intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            }
                            else
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }

                            if (service_intent != null)
                            {
                                startService(service_intent);
                            }
                        }
                    }
                    break;

                // Downloads the track and plays it when done. A PendingIntent that starts
                // AudioService with the track index, playlist id, manager prefix, title and a
                // nested load request is handed to the cache service, which fires it after the
                // download.
                case 11:  // Play offline
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // Live streams and items that cannot be downloaded are skipped without
                            // a message.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent takes a fresh request code from
                                // RequestCodes.next; intents that differ only in extras would
                                // otherwise match an existing PendingIntent and, with flags 0,
                                // keep its old extras.
                                int requestId = RequestCodes.next();
                                String trackTitle = audioItem.title;

                                // Start playing when the uri is downloaded
                                Intent service_intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", id);
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                                // The playlist id and manager prefix, together with the nested
                                // load intent below, let the service find or reload this playlist
                                // even if this screen has gone.
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio465982_PlaylistManager.getPackagePrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                {
                                    service_intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                                }

                                // The nested PendingIntent asks the playlist manager to load the
                                // same playlist file this screen uses.
                                Intent loadIntent = Audio465982_PlaylistManager.buildLoadIntent(this, "Audio465982_playlist.json");
                                service_intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                // getService can return null, in which case the error toast below
                                // is shown and no download starts.
                                PendingIntent play_intent = PendingIntent.getService(this, requestId, service_intent, 0);
                                if (play_intent != null)
                                {
                                    // A bound cache service receives the PendingIntent directly;
                                    // otherwise it goes as the AUTOPLAY_INTENT extra of a DOWNLOAD
                                    // intent with AUTOPLAY true.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true, play_intent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", play_intent);
                                        startService(cacheIntent);
                                    }

                                    String playEventName = getEventName();
                                    String playTitle = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Any group not listed here, including 5, belongs to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group that only breaks out of the switch reports the event as
            // consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons by view id; ids not matched here are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this screen's playlist to the service with resume position 0 and starts
            // its current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();

                    String title = getActivityTitleForAnalytics();

                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop go to whatever the service is playing, without checking whose
                // playlist it is.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (serviceHasThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors previous, with MANUAL passed as the advance reason to the local
                // playlist.
                if (serviceHasThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles SEQUENTIAL to SHUFFLE and any other mode back to SEQUENTIAL, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * The title comes from the activity's title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio465982_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Supplies the layout that the superclass inflates for this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the toolbar menu. The shuffle items fall through to the superclass after acting
     * because they leave handled false; the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        String message;
        boolean handled = false;

        switch (id)
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist these three items do nothing and reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Going to the current track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position, then rebuilds the playlist from resources through
            // the manager, which shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();

                String title = getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share prefers the service's now-playing text plus the remote uri of its current
            // item; otherwise it describes this playlist's current track; an empty result falls
            // back to the app name.
            case R.id.share:
                message = "";

                // hasTrack gates the service path, even when the service is playing a different
                // playlist.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String info = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (info != null && info.length() > 0 && !info.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, info);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        // Only remote items add their uri, since a local file path means nothing
                        // to the recipient.
                        if (trackItem.isRemote())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += trackItem.uri;
                        }
                    }

                }
                else
                {
                    // A current index of -1 means no track was chosen, and the message stays
                    // empty.
                    if (playlist != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            message = describeTrack(currentItem);
                        }
                    }

                }

                // For example, with no service track and no current index the text becomes
                // listening_to filled with the app name.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // The share target is picked by the system from apps that accept text/plain.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            // Stop is sent whatever the service is playing and always counts as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;

        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the non-empty parts, adds the uri for remote
     * items, falls back to the uri alone when there is no title, and wraps the result in
     * listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Build description from item
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty; with none of the three
                // the title is left bare.
                boolean artistUsed = (artist != null && artist.length() > 0);
                boolean albumUsed = (album != null && album.length() > 0);
                boolean yearUsed = (year != null && year.length() > 0);

                if (artistUsed || albumUsed || yearUsed)
                {
                    // For example, title "Song", empty artist, album "LP" and year "1999" give
                    // "Song (LP, 1999)"; with only an artist "X" it is "Song (X)".
                    String metaData = title + " (";

                    if (artistUsed)
                    {
                        metaData = metaData + artist;
                        if (albumUsed)
                        {
                            metaData = metaData + ", " + album;
                        }
                        if (yearUsed)
                        {
                            metaData = metaData + ", " + year;
                        }
                    }
                    else if (albumUsed)
                    {
                        metaData = metaData + album;
                        if (yearUsed)
                        {
                            metaData = metaData + ", " + year;
                        }
                    }
                    else if (yearUsed)
                    {
                        metaData = metaData + year;
                    }

                    // The closing parenthesis is added whichever parts were used.
                    metaData = metaData + ")";

                    title = metaData;
                }

                // A remote item gets its uri after a space, as in "Song (X) " followed by the uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title +=  item.uri;
                }

                info =  title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // An item with no title but a non-empty uri is described by the uri alone; with
                // neither, info stays empty.
                info = item.uri;
            }
        }

        // Even an empty info is wrapped in listening_to.
        return getString(R.string.listening_to, info);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An empty playlist
     * carrying the key, modes and owner class goes into the manager's static slot first, then
     * EXPAND is started with the array ids; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio465982_PlaylistManager.class);

        // The key matches the one onCreate uses when it builds the playlist directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio465982/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static slot must be filled before startService, because the manager reads it while
        // handling EXPAND.
        Audio465982_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465982_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465982_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465982_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465982_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465982_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file once expanded, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now, or records the request if the menu has not been built yet.
        showRefreshAction();

    }

    /**
     * The share item stays only when shareOnToolbar is set, and it then shows as an action with an
     * icon. The refresh item stays only when refreshNeeded is set, and a progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action if enabled
        if (shareOnToolbar)
        {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null)
            {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share_item != null)
                {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Share item not enabled, remove it from the menu
            menu.removeItem(R.id.share);
        }

        // Only keep the refresh item when a refresh is needed
        if (refreshNeeded)
        {
            // Keeping the item lets showRefreshAction and hideRefreshAction reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress request made before the menu existed, such as one from
            // expandPlaylist during onCreate.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // With the item removed the field is nulled, so later show calls only record the
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass finishes menu setup through its three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * Expands the refresh item's action view when the item exists and clears the pending flag;
     * otherwise it sets startProgressWhenReady so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one; either way any pending request to
     * show it is dropped.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = false;
        }
    }

    /**
     * Creates or updates the adapter for the current playlist, restores the saved scroll position
     * and runs a pending auto-play when the service is free to take it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its first three arguments;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio465982);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the index saved by saveListPosition, defaulting to the
        // top.
        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play runs only when both the playlist and the service exist; otherwise the
                // flags wait for onServiceConnected.
                if (autoPlayIndex >= 0)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on another
                    // playlist, so a session on this playlist that is playing or paused is not
                    // restarted.
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !same))
                    {
                        playTrack(autoPlayIndex);
                    }
                    // The index is consumed even when the condition above blocks playback, so it
                    // never fires later.
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !same))
                    {
                        playTrack(0);
                    }

                    // autoPlayFirst is likewise cleared whether or not track 0 was started.
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            // Any other type throws IllegalArgumentException, so callers must pass one of the
            // three constants.
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * The mode preferences live in a named private file, separate from getPreferences, which the
     * list position uses.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference decides; the playlist, then the service, then OFF are used only when
     * loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatPref returns OFF when nothing is stored, so a missing preference already reads
        // as OFF.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }

        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return mode;
    }

    /**
     * Key for the saved shuffle mode, read by loadShufflePref and written by setShuffleMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Reads the stored repeat mode name, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; like loadRepeatPref it throws
     * on a name that is not a constant.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Key for the saved repeat mode, read by loadRepeatPref and written by setRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * SEQUENTIAL, and any value without a case, sets the shuffle icon in iconColor; SHUFFLE only
     * retints the current drawable with accentColor to mark it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            Drawable indicatorIcon;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(indicatorIcon);
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(indicatorIcon);
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Scrolls the list to the index saved under "listIndex", or to the top when none is saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // getPreferences uses a file private to this activity class, separate from the mode
            // preferences.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, so
     * restoreListPosition can return to the same place.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playerState is saved by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit runs synchronously because onPause calls this while the activity may
                    // be leaving.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns false, so the superclass's own window colour handling is turned off for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reports only whether the service holds a playlist from the same
     * source as this screen's. It is also true while that playlist is paused or stopped. Many UI
     * paths use it to decide whether service state belongs to this screen.
     */
    private boolean serviceHasThisPlaylist()
    {
        if (audioService == null)
        {
            return false;
        }

        if (playlist == null)
        {
            return false;
        }

        Playlist service_playlist = audioService.getPlaylist();

        if (playlist.isSamePlaylist(service_playlist))
        {
            return true;
        }

        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared checker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Code 50 comes back from the write-settings screen: the grant is checked again, and on
     * success the saved request resumes at the storage-permission step; without the grant the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean permissionGranted;

        switch (requestCode)
        {
            case 50:
                // Verify if Write Settings permission has been granted
                permissionGranted = canWriteSettings();
                if (permissionGranted)
                {
                    // A resumed request needs both a type and a position; if either was cleared,
                    // nothing resumes.
                    if (pendingRequestId != -1)
                    {
                        if (pendingPosition != -1)
                        {
                            requestRingtoneAccess(pendingRequestId, pendingPosition);
                        }
                    }
                }
                else
                {
                    // The user returned without granting, so the request is abandoned.
                    pendingRequestId = -1;
                    pendingPosition = -1;
                }
                break;
        }

        // The superclass also sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires their listeners, sets up the list, restores state saved before
     * recreation and then chooses how to obtain the playlist, before setting up volume, the ad and
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio465982_activity_title);
        
        // The music controls come from a ViewStub, so their views exist only after inflate below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The listeners can be wired only after the stub has been inflated above.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView must be in the layout; recyclerView is used without null checks from
        // here on.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is read once per instance and later used by the share fallbacks.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // gettingTrackInfo is true when dialog 2 was showing or an item was still being fetched;
        // it makes the playlist load below use a max age of 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The saved key name differs from the field name; onSaveInstanceState writes the same
            // key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means the fetch was cut off by recreation; onPrepareDialog(3) starts
            // it again from this field.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            // The dialog fields come back so onPrepareDialog can refill dialog 2 without fetching
            // again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the text puts the same title back before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags restore the refresh item's state; onCreateOptionsMenu reads them when
            // the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launch intent asked for no particular track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is not already loading, an expandable playlist is loaded from its file
        // and a fixed one is built directly from resources; if it is loading, the screen waits for
        // its broadcast.
        if (!Audio465982_PlaylistManager.isLoading(this))
        {
            // isExpandable inspects the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio465982_track_types, R.array.Audio465982_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist can be refreshed, so the menu keeps its refresh item.
                refreshNeeded = true;

                // Use a max age of one day unless track info is being shown or fetched
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist needs no service: it is built here from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio465982/playlist_8";
                // fromResources returns an expander of its own, and that one is configured and
                // built below.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio465982_track_files, R.array.Audio465982_track_titles, R.array.Audio465982_track_descriptions, R.array.Audio465982_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // getShuffleMode and getRepeatMode run while playlist is still null, so they take
                // the saved preferences.
                playlist = resourceExpander.build();

                refreshList();
            }

        }
        else
        {
            // On a fresh start the refresh flags are recomputed; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio465982_track_types, R.array.Audio465982_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still in progress keeps its progress indicator across recreation.
            if (Audio465982_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // White means no swatch yet, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(0xffffffff);
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so it still goes
     * into the saved state.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(newTitle);
        }

    }

    /**
     * Dialog 2 shows track info from trackInfoView, dialog 3 is an indeterminate progress dialog,
     * and other ids go to the superclass. The default case comes first, which does not change how
     * the switch matches.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            default: dialog = super.onCreateDialog(id); break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                // Progress dialog while getting the track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress.
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item, so a
                // late callback fails its identity check.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only dismisses the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity goes; the service itself
     * was already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping the reference keeps runnables that may still run after destruction from
        // reaching the service.
        audioService = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The superclass's delayed ad load is followed by loading the content ad into the same
     * container as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // The position is saved on every pause, so restoreListPosition finds it after the activity
        // returns or is recreated.
        saveListPosition();

        // Cleared here; only onRetainCustomNonConfigurationInstance sets it back to true.
        retainingInstance = false;
    }

    /**
     * Ticks the submenu items that match the current shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                // Any mode other than SEQUENTIAL ticks the shuffle-on item.
                menuItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int submenuItemId;
                // OFF, and any value without a case, ticks repeat-off.
                switch (mode)
                {
                    default:
                    case OFF:
                        submenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = submenu.findItem(submenuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts fetching info for
     * pendingTrackItem; it runs on every showDialog, not just when the dialog is first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;

        switch (id)
        {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider line and text only when its text is non-empty, and hides all three
            // otherwise.
            case 2:
                // Does nothing until showTrackInfo or a callback has set showingTrackInfo and the
                // view exists.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    return;
                }

                // A missing title is replaced by the track_has_no_title string.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description section restores the saved scroll offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out; an offset given before layout could be limited by the
                                    // old content height.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }


                break;

            // Starts the info fetch. Live streams use StreamInfoTask, unless their uri is the last
            // bad one; assets use AssetInfoTask on a file descriptor; other items use FileInfoTask
            // on their uri.
            case 3:
                // Start the track info request

                AudioItem trackItem = pendingTrackItem;
                // With no pending item the progress dialog is removed and an error toast is shown
                // instead.
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        String trackUri = trackItem.uri;

                        // A uri already known to be bad skips the network and shows title-only
                        // info at once.
                        if (!isNewHtml(trackUri))
                        {
                            showTrackInfo(trackItem, StreamInfo.empty());
                            break;
                        }

                        // Live stream: load the stream metadata
                        pendingTrackItem = trackItem;

                        // The final local lets the callback compare identity against
                        // pendingTrackItem when the result arrives.
                        final AudioItem audio = trackItem;
                        StreamInfoTask.DownloadListener2 callback =  new StreamInfoTask.DownloadListener2()
                        {
                            @Override
                            public void onStreamInfo(final StreamInfo result)
                            {
                                // Ignore results for a track that is no longer pending
                                if (audio != pendingTrackItem)
                                {
                                    return;
                                }

                                // showTrackInfo clears the pending state and posts the dialog
                                // change to the handler.
                                showTrackInfo(audio, result);
                            }

                            // A status page that could not be read (-1) or understood (-3)
                            // becomes lastBadHtml, so isNewHtml skips that stream next time.
                            @Override
                            public void onError(String html, int code)
                            {
                                // Only codes -1 and -3 mark the value as bad; other error codes
                                // leave lastBadHtml unchanged.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Storing the task lets cancelling dialog 3 or destroying the activity
                        // cancel it.
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        final AudioItem audio = trackItem;
                        // A single callback serves both asset and remote files, since each fills
                        // the same tag fields.
                        TrackInfoCallback assetCallback =  new TrackInfoCallback()
                        {
                            // Fills the dialog with the file's tags as artist, album and year; a
                            // file without tags (null) leaves them empty.
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Ignore results for a track that is no longer pending
                                if (audio != pendingTrackItem)
                                {
                                    return;
                                }

                                // The pending state is cleared before the dialogs change, so a
                                // second result for the same item is ignored.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = audio.title;
                                // A null info gives empty artist, album and year, and
                                // onPrepareDialog then hides those sections.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audio.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                // Dialog 2 then runs onPrepareDialog with these fields.
                                showDialog(2);
                            }
                        };

                        if (trackItem.isAsset())
                        {
                            // It's a local asset: load the metadata
                            AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                            // The task is stored before opening the asset, and the catch below
                            // clears it again if opening fails.
                            trackInfoTask = assetTask;

                            try
                            {
                                String fullPath = trackItem.uri;

                                // Build the full path from the current playlist
                                String folder = playlist.folder;
                                // The playlist's folder is prefixed: folder "audio" and uri
                                // "a.mp3" give the asset path "audio/a.mp3"; a null or empty
                                // folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder))
                                {
                                    fullPath = folder + "/" + fullPath;
                                }

                                AssetManager assets = getAssets();
                                // openFd throws IOException when the asset cannot be opened this
                                // way, for example when it is missing.
                                AssetFileDescriptor fd = assets.openFd(fullPath);

                                assetTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and the progress dialog is
                                // replaced by a toast on the main thread.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // Warn the user
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            String message = getString(R.string.error_cannot_access_track_file);
                                            Toast.makeText(Audio465982.this, message, Toast.LENGTH_LONG).show();

                                        }
                                    });
                                }

                            }
                        }
                        else
                        {
                            // Remote file: load its metadata
                            FileInfoTask remoteTask = new FileInfoTask(assetCallback);
                            // Remote files go to FileInfoTask by uri and report through the same
                            // callback as assets.
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // Reached for example when dialog 3 comes back after recreation without a
                    // saved item.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If there isn't a track item, we can't load any metadata.
                                // Just dismiss the dialog and tell the user
                                removeDialog(3);

                                // Warn the user
                                String message = getString(R.string.track_metadata_error);
                                Toast.makeText(Audio465982.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
        }
    }

    /**
     * The request codes are the sound types used by requestRingtoneAccess; a grant sets the sound
     * for pendingPosition, while a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // grantResults can be empty when the request was interrupted, so its length is checked
            // before reading the first entry.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including those the superclass handled.
        pendingRequestId = -1;
        pendingPosition = -1;
    }

    /**
     * Saved state is read in onCreate, so this only defers to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expandable playlist is refreshed: EXPANDED expands again,
     * SAVED loads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A fixed playlist built from resources has nothing to reload.
        if (!playlistExpandable)
        {
            return;
        }

        // Ads are refreshed only for expandable playlists, since the fixed case returns above.
        AdManager.refresh();

        // Check if we are expanding a playlist
        PlaylistStatus status = Audio465982_PlaylistManager.readStatus(this);
        // The status is the one the manager wrote.
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            // 86400000 milliseconds is one day.
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * White means no swatch; only a real colour is stored and painted behind the music controls,
     * and the theme colours are always recomputed from statusBarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor)
    {
        if (swatchColor != 0xffffffff)
        {
            toolbarColor = swatchColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null)
            {
               playerControls.setBackgroundColor(toolbarColor);
            }
        }

        // A white statusBarColor makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read live only while dialog 2 is
     * showing; otherwise no offset is saved and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending item is stored; without one onCreate reads null and does not restart a
        // fetch.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key names must match the ones onCreate reads, so renaming one here breaks restoring.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset comes from the live view, so the restored dialog opens at the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // The refresh-item flags survive so a progress indicator that was showing can come back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds AudioService and AudioCacheService, registers the three local receivers and refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind is not repeated while one is connected or still
        // pending.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;

                // The START action and PLAYER_TYPE 0 go with the bind intent.
                Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound)
        {
            // bindService returns false when the bind cannot be made; cacheBound then stays false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go on the local broadcast manager, so they receive only broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null)
        {
            IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }

        // The ringtone receiver hears the success and error results of SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver hears every result of loading, saving and expanding.
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the service connects, this shows the idle state.
        refreshPlaybackUi();

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, forgets cached views and hides refresh
     * progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipping while a save runs keeps the static slot from being replaced during that
            // save.
            if (!Audio465982_PlaylistManager.isSaving(this))
            {
                // Save the playlist
                savePlaylist();
            }
        }

        // Cancelling makes the sync loop stop and onPostExecute skip its refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only after a connection; a bind that never connected is not
        // unbound here.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheService is nulled with the unbind; CacheSyncTask uses its own copy, so a sync still
        // running is not affected.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are found again after a restart.
        titleView = null;
        seekBar = null;

        // A collapsed refresh item is not carried into the next start.
        hideRefreshAction();
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. With no
     * service, or one on another playlist, everything shows idle; otherwise it shows the service's
     * position and duration, polls every second while playing and wires the seek listener.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The idle state is zero progress, a disabled seek bar, 0:00 labels, the no_track
            // title and no blinking.
            if ((audioService == null) || !serviceHasThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else
            {
                seekBar.setEnabled(true);

                // Without a track the bar is enabled at 0 while the labels keep their text.
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, nothing is stored or the
                    // placeholder shows, so an error title from a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown, shown as 0 and 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // -1 likewise means the duration is unknown, shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // progressRunnable reposts itself each second while the service plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener; only changes made by the user seek, and
                // only when the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {

                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Dragging while another playlist plays moves only the label here,
                                // not the playback.
                                if (serviceHasThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });


                // The buttons follow the play state as read at this moment.
                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist and hands it to the service
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null)
            {
                Playlist.prepare();

                // If the service's list equals this screen's, the index is not recovered; if it
                // comes from another source, the method returns without handing anything over.
                if (!service_playlist.isEqualTo(playlist))
                {
                    if (!service_playlist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is used unless it is -1 or its item is not the
                    // service's current item; then the current item is looked up in the new list,
                    // first as an item and then by uri.
                    int currentIndex = service_playlist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(service_playlist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // For example, if the current item moved from index 2 to 3 in the new
                            // list, indexOf finds 3; if the item is not found, indexOfUri searches
                            // by its uri.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                String fileName = currentItem.uri;
                                currentIndex = newPlaylist.indexOfUri(fileName);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index that is invalid in the new list is not applied.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state whether or not the index was
                // recovered.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service had no playlist at all. In that case
            // newPlaylist is handed over with resumePosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread: it fixes pinned flags
     * against the cache setting and files on disk, queues downloads, resets stale playing states,
     * marks the current track, and reports whether anything changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it.
         */
        Audio465982 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Reads activity fields on a worker thread; the cache service is copied once below for
         * that reason.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // The service is read once, because onStop may clear the field while this runs.
            AudioCacheService cache = activity.cacheService;
            // Without a playlist or a bound cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null && cache != null)
            {
                // The cache setting decides whether downloaded items may stay pinned; the
                // auto-download setting decides whether queued items start.
                boolean repeatFolder = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback states are reconciled as well; without one only the
                // pinned flags are.
                if (activity.audioService != null)
                {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item, and the current-track block below also requires
                    // same.
                    AudioItem currentItem = (same) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem newItem = activity.playlist.getItem(i);
                        if (newItem != null)
                        {
                            String uri = newItem.uri;

                            boolean isCurrentItem = newItem.isSameAs(currentItem);

                            // Check to see if we have this uri. If so, get the item and see if we need to update it
                            if (cache.containsItem(uri))
                            {
                                // The entry is read once and its fields are tested below.
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A pinned entry is unpinned unless caching is enabled and its
                                // file still exists.
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item unless pinning is enabled and its file still exists
                                    if (!(repeatFolder && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry is pinned when caching is enabled and its
                                    // file exists; otherwise it is reset to NONE.
                                    if (repeatFolder && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cache.setItemFlag(uri, true);    // Pin the cache item
                                    }
                                    else
                                    {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;

                                }

                                // The state is read from the entry object fetched above.
                                CacheItem.CacheState trackState = cacheItem.state;

                                // If auto download is on, start anything marked as queued.
                                // Otherwise, stop tracks marked playing that aren't the current one
                                if (autoDownload && (trackState == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued items start only when downloadable and not a live
                                    // stream.
                                    if (newItem.isDownloadable() && !newItem.type.isLiveStream())
                                    {
                                        cache.downloadFile(newItem.uri);
                                    }
                                }
                                else if (((trackState == CacheItem.CacheState.PLAYING) || (trackState == CacheItem.CacheState.STREAMING)) && (!same || !isCurrentItem))
                                {
                                    // A row shown as playing or streaming that is not the current
                                    // track of this playlist is reset to STOPPED.
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change otherwise.
                            if (same && isCurrentItem)
                            {
                                CacheItem.CacheState playerState = null;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                if (playerState != null)
                                {
                                    cache.setItemStatus(uri, playerState);
                                    changed = true;
                                }

                            }

                        }

                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded states are reconciled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem newItem = activity.playlist.getItem(i);
                        if (newItem != null)
                        {
                            String uri = newItem.uri;

                            if (cache.containsItem(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (!(repeatFolder && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (repeatFolder && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        cache.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            // The Boolean tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        /**
         * Runs on the main thread, so the adapter may be told to redraw here.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task skips the refresh; with AsyncTask, cancelled work normally goes to
            // onCancelled instead.
            if (isCancelled())
            {
                return;
            }

            boolean changed = ((Boolean) result).booleanValue();
            if (changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Stops the blinker and forces the current-time label visible, so it never stays hidden
     * mid-blink.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null)
        {
            // Nothing happens before the label has been looked up.
            if (currentTimeView != null)
            {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves the current playlist through the manager service; the playlist goes into the static
     * slot before SAVE starts, since the manager reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.action.SAVE", null, this, Audio465982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465982_playlist.json");
        Audio465982_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies service broadcasts to the controls; every action is ignored unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if (!serviceHasThisPlaylist())
            {
                return;
            }

            // STATE_CHANGED updates the buttons, seek bar, title and blinking for each playback
            // state, then redraws the rows.
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the pause button and resets the seek bar and time before
                    // sound starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear the seek bar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // Playing runs a full refresh, which also starts the one-second polling.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;

                    // Stopped zeroes the bar and time, shows play, stops blinking and blanks a
                    // title that is not already the placeholder.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The placeholder is kept; any other title becomes empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // The rows are redrawn after every state change so each row's state stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
            {
                String timeString;

                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    timeString = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track placeholder.
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While stopped, a new text blanks a title that is not the placeholder, the
                    // same as the Stopped branch does.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);

            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's and is
     * merged into the service, a failed load falls back to expanding, and an expansion error hides
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or one from the same source as the old one.
                boolean currentPlaylistPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read before the swap and put on the loaded playlist, so the
                // preference outlives the stored file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves the result in its static slot; null means nothing is applied.
                Playlist loadedPlaylist = Audio465982_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging keeps the service's current track pointing at the same item in the
                    // new list.
                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once, for example so the modes just
                    // applied are stored.
                    savePlaylist();

                    // The service gets the new list if it was playing ours or had none.
                    if (currentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The refresh and the blink restart match what onServiceConnected does.
                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (serviceHasThisPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (progressBlinker != null)
                                {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded from file is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same check as for a load, again made before the playlist is replaced.
                boolean currentPlaylistPlaying = (audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio465982_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // There is no save call here, because expandPlaylist asked the manager to save
                    // after expanding.
                    if (currentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }

                // Progress is hidden even when no playlist came back.
                hideRefreshAction();

            }
            else if ("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                // A missing status extra leaves status null, and nothing is done.
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");

                // valueOf throws if the status text is not a PlaylistStatus name.
                status = (statusStr != null) ? PlaylistStatus.valueOf(statusStr) : null;

                if (status != null)
                {
                    // Only ERROR_EXPANDING is acted on; other statuses are ignored.
                    switch (status)
                    {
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
     * Polls the service once a second while it plays, moving the seek bar and current-time label,
     * and stops reposting as soon as it is not playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            // The seek bar is nulled in onStop, which ends the polling after the activity stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The position read here is in the same unit as the seek bar's maximum, the
                    // duration.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // An unknown position (-1) shows 0:00 on the label.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing lets a pause or stop end the loop on its
                    // own.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
