/*
 * Runs an audio player screen that lists a playlist, plays it through a bound AudioService and
 * keeps each track's cache state in line with a bound AudioCacheService. onStart binds both
 * services and registers local receivers for playback, ringtone and playlist-manager broadcasts;
 * onStop may save the playlist, then cancels cache syncing, unbinds and unregisters. The playlist
 * is built from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service whose result broadcasts replace the playlist field and hand it to AudioService. Shuffle
 * and repeat modes persist in shared preferences, while track info state and pending ringtone
 * requests carry across recreation and permission prompts.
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
 * Acts as its own click listener for the transport and mode buttons and as the adapter's
 * item-click and context-menu listener, so every user action on the list or the controls lands in
 * a method of this class. Most fields mirror state of the bound services or of the track info
 * dialog, and are null or -1 while that state is absent.
 */
public class Audioplayer_1603899384_d99a2f4435 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen is reachable
     * under the key material.
     */
    private static MivorioActivity.ParentChecker library = new MivorioActivity.ParentChecker();
    /**
     * Bundle key under which onSaveInstanceState stores lastBadHtml and onCreate reads it back, so
     * a stream whose status page failed is still skipped after recreation.
     */
    private static String LASTBAD7_HTML_BUNDLE_NAME = "LastBad7Html";
    /**
     * These keys carry the track info dialog's text, scroll offset and visibility through
     * onSaveInstanceState into onCreate, so the dialog can show the same content after a
     * configuration change without fetching again.
     */
    private static final String BUNDLE_NAME_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_NAME_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_NAME_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_NAME_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_NAME_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_NAME_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_NAME_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_NAME_TRACKINFO_SHOWING = "ShowingTrackInfo";
    /**
     * Keys for the title text and the refresh-action flags; onCreate restores them before deciding
     * how to load the playlist, so a recreated screen keeps its refresh item and any animation in
     * progress.
     */
    private static final String BUNDLE_NAME_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_NAME_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NAME_REFRESH_BUTTON = "NeedRefreshAction";
    private static final String BUNDLE_NAME_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Shuffle mode is stored there under PLAYLIST_MODE and repeat mode under REPEAT_MODE, each as
     * the enum constant's name so valueOf can read it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.AudioActivity";
    /**
     * onContextItemSelected passes these as the mode, and onRequestPermissionsResult maps them
     * back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSIONS_RINGTONE_SET = 1;
    private static final int PERMISSIONS_NOTIFICATION_SET = 2;
    private static final int PERMISSIONS_ALARM_SET = 3;
    /**
     * Managed dialog ids for showDialog: DIALOG_GETTING_TRACKINFO is the progress dialog whose
     * preparation starts the metadata lookup, and DIALOG_TRACKINFO shows the result once the
     * lookup ends.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Background colour given by onToolbarSwatchReady and applied to the controls container; stays
     * 0 until a swatch other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * The text last passed to setTrackTitleText, kept even when the view is missing; several paths
     * compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy; the
     * reference can yield null, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and to true on connection; onStop unbinds
     * only when it is true, then clears it together with audioCacheService.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects and again after onStop; download and delete requests
     * fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task starts on each cache service connection; onStop cancels it so the loop in
     * doInBackground stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description's scroll view; saved only while the dialog shows and
     * applied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The text fields from here on feed onPrepareDialog; a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved as GettingTrackInfo
     * so a recreated activity restarts the lookup, and cleared once a result or failure arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the html that the last failing StreamInfoTask reported, and isNewHtml compares a
     * stream uri against it. Marked volatile so a write made on one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when tracks come through the playlist manager service; it enables the refresh action,
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both playlist and service are ready starts track 0 and
     * resets the flag; autoPlayTrack takes precedence over it.
     */
    private boolean pendingReload;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before that and when the refresh
     * action is removed; the refresh animation acts on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressPending remembers that the refresh animation should run once the menu exists,
     * and needRefreshAction decides whether the refresh item is kept at all; both survive
     * recreation through the bundle.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show; the dialog's OK and cancel handlers clear it,
     * and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; when the service already plays the same playlist, onServiceConnected
     * swaps in the service's instance so the current index and player state match the service.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingTask;
    /**
     * The view fields from here on are looked up lazily on first use; onStop nulls trackTitleView
     * and seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share texts use it to
     * name the app.
     */
    int appNameId = -1;
    /**
     * -1 in both means no ringtone, notification or alarm request is waiting on a permission.
     */
    private int pendingMode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Initial tints until applyThemeColors runs in onCreate and again in onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceBound follows the audio service connection; bindRequested stays true from the bind
     * call until onStop, so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share action in the options menu; the sound and share flags are checked both when the menu
     * is built and when an entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flips on each blink tick, so successive ticks alternate the current time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, so posted runnables run on the thread that
     * created the activity; dialog work from the lookups is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView first sees both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Order in onServiceConnected matters: the service is stored first so refreshPlaybackUi and
     * serviceHasThisPlaylist can use it, then the playlists are reconciled, then any pending
     * auto-play starts, and the mode indicators are redrawn last because getShuffleMode and
     * getRepeatMode may fall back to the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException; the
            // reference may still give null, which the checks that follow tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // onStop stops the blink, so it is restarted here when the service is paused on this
            // playlist.
            if (audioService != null && serviceHasThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty copy of this playlist, which is
                // adopted; it holds a non-empty different playlist, which is left alone; or it
                // holds none or an empty one, which is replaced by ours.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Adopting the service's instance leaves one list object shared by service
                        // and adapter, so index changes made by the service are seen here.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service has nothing to play, so it gets this screen's list with resume
                    // position 0 and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Example: opened with AutoPlayTrack 2, this plays track 2 and clears both
                // autoPlayTrack and pendingReload, so neither fires again in refreshPlaylistView.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                }
                else if (pendingReload)
                {
                    playTrackAt(0);
                    pendingReload = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On connection the service is pointed at the shared audio_cache.dat and merges this
            // screen's own cache file into it; a CacheSyncTask then reconciles the list's cache
            // states in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1603899384_d99a2f4435_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every field through
            // it.
            cacheSyncTask.owner = Audioplayer_1603899384_d99a2f4435.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound here lets the next onStart bind again; audioCacheService itself
            // is cleared only in onStop.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The visibility uses the flag before it flips, so a tick that shows the view
                // leaves blinkVisible false for the next tick to hide it.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing; once playback stops it
     * is not reposted, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // getPosition gives -1 when there is no position; the time text then shows
                    // 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Checked after updating, so the final position is drawn once more before the
                    // loop ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the title, then album, artist and year in parentheses, then the uri for remote items,
     * and wraps the result in the listening_to format. Example: title Song, album A, no artist,
     * year 1999 on a local item gives Song (A, 1999) inside listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String text = item.title;
            // Without a title the uri alone is used, for remote and local items alike; if the uri
            // is empty too, listening_to is formatted with an empty string.
            if (text == null || text.length() <= 0)
            {
                text = item.uri;
                if (text != null && text.length() > 0)
                    nowPlayingText = item.uri;
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined with commas in that order, skipping any empty
                // one; with only an artist Bee and year 1999 the suffix is (Bee, 1999).
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // A remote item gets its uri appended after a space, so the shared text carries
                // the address of the stream.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    nowPlayingText = text + item.uri;
                }
                else
                    nowPlayingText = text;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Handle permissions.
     */
    private void requestStorageAndSet(final int mode, final int position) {
        // The mode doubles as the permission request code, so PERMISSIONS_RINGTONE_SET,
        // PERMISSIONS_NOTIFICATION_SET and PERMISSIONS_ALARM_SET must stay distinct. pendingMode
        // and pendingPosition hold the request until onRequestPermissionsResult uses and clears
        // them.
        pendingMode = mode;
        pendingPosition = position;
        // Check if we have write permission
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission already granted: the sound is set at once and the pending request cleared; an
        // unknown mode matches no case and is only cleared.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            switch (mode) {
                case PERMISSIONS_RINGTONE_SET:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_NOTIFICATION_SET:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_ALARM_SET:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMode = -1;
            pendingPosition = -1;
        } else {
            // When the system wants a rationale, a confirm dialog explains it first; OK requests
            // the permission with pendingMode as the request code, while Cancel, any other button
            // or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1603899384_d99a2f4435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingMode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingMode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
            } else {
                // No rationale is needed, so the system prompt opens directly;
                // onRequestPermissionsResult then reads pendingPosition.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        }
    }

    /**
     * Load the current playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the named playlist file, passing maxAge as
        // MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast that follows, and NOT_LOADED leads to expandPlaylist.
        Intent msgIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1603899384_d99a2f4435_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1603899384_d99a2f4435_playlist.json");
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Shows a stream's info once StreamInfoTask finishes, or right away with StreamInfo.empty().
     * The task references are cleared at once, and the dialog work is posted through handler so it
     * runs on the activity's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    String metadataShoutcast;
                    // The != test compares references, so only null or the StreamInfo.empty()
                    // instance itself skips the stream section.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune; an empty song title leaves just Radio.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online. Each later line formats one figure,
                        // current with unique listeners, then peak, max and bitrate, separated by
                        // the platform line separator.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        metadataShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        metadataShoutcast = "";
                    }
                    trackInfoShoutcast = metadataShoutcast;

                    // The stream path has no tag data, so artist, album and year are blanked and
                    // their sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh lookup starts the description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconTint and SHUFFLE keeps the current icon in
     * accentColor; any other mode resets icon and tint and returns before the shared filter call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int tint;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconTint;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, persists it and optionally
     * toasts; the local list is shuffled whenever shuffle is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list may be a different object, so it gets the mode too; it is shuffled
        // only when hasSameOrder says its order differs from ours, or unconditionally when there
        // is no local playlist.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode runs again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor; after the switch the accent filter replaces the
     * colorPrimary filter set for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int tint;
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconTint;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it at once; the local playlist, the
     * indicator, the REPEAT_MODE preference and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; the cancel listener covers
     * back presses and outside touches, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * show means playing: the pause button is visible and play hidden, or the reverse, so exactly
     * one of them appears when both exist. It is forced to false unless the service holds this
     * playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        show = show && serviceHasThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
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
            if (show)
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
     * Needs a connected cache service and a non-empty name, then checks whether the path the
     * service gives for that name exists. The field is copied to a local first, since
     * CacheSyncTask calls this from its background thread while onStop may null the field.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to decide whether
     * a stream lookup runs.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks for the write-settings permission; OK opens the system
     * screen with request code 50, which onActivityResult handles, while Cancel, other buttons or
     * dismissal clear the pending request.
     */
    private void writeSettingsRequest(final int mode, final int position) {
        pendingMode = mode;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri names this app, so the system screen opens on its
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingMode = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingMode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingMode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if it is the same list.
     */
    private void applyServicePlaylist(Playlist newList)
    {
        // Does nothing without a service or a list. When the service has no list, newList is
        // handed over as is.
        if (audioService != null && newList != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                // Playlist.prepare() is called first, immediately before isEqualTo().
                Playlist.prepare();
                // If the service list differs from this screen's playlist but is the same
                // playlist, the service's current track is carried over into newList; a different
                // playlist makes the method return without touching the service.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in newList, first as an item,
                    // then by uri; example: service index 3 is stale and the playing uri sits at
                    // index 5 of newList, so newList's index becomes 5.
                    int curIndex = currentPlaylist.getCurrentIndex();
                    if (curIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(curIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null)
                        {
                            curIndex = newList.indexOf(playerItem);
                            if (curIndex == -1)
                            {
                                curIndex = newList.indexOfUri(playerItem.uri);
                            }
                        }
                        else
                        {
                            curIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newList's current index unchanged.
                    if (newList.isValidIndex(curIndex))
                    {
                        newList.setCurrentIndex(curIndex);
                    }
                }
                // The service's state is copied so newList reports the same playback state as the
                // list it replaces.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String msg)
    {
        // Null and empty messages are ignored; the Toast is made once with empty text and
        // re-texted for every message.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * color -1 means derive the accent from the toolbar theme's primary colour; if no toolbar
     * theme resolves, accentColor keeps its previous value. Play, pause, previous, next, title and
     * times take the accent, while shuffle and repeat take iconTint, which updateShuffleIndicator
     * and updateRepeatIndicator may later replace.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        // Without a toolbar theme iconTint equals accentColor; with one it is the theme's
        // secondary colour derived from the accent.
        iconTint = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null)
        {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
        {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null)
        {
            prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null)
        {
            nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            shuffleBtn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
        {
            repeatBtn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_total);
        if (trackTime != null)
        {
            trackTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones, a phone radio; the first failing check shows a long toast and stops. A passing
     * track goes to SetRingtoneService with its folder and type, and SetRingtoneReceiver is
     * registered for the outcome broadcasts.
     */
    private void setAsSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", track);
                        msgIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looks the view up once and caches it; when the layout lacks it, the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks pos as current, then starts it through the service with the full playlist. The item
     * comes from the adapter, so recyclerView must exist; when the adapter gives no item or there
     * is no service, only the index changes.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Clearing the cached view makes refreshPlaybackUi treat the title as unset and fetch
            // the new now-playing text.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent and onServiceConnected
            // refreshes the UI; bindRequested keeps onStart from binding again.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Example: gives audio_event, the lower-cased Audio followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and setAsSound only passes those three.
     */
    private String getSoundTypeName(int type) {
        int typeDescId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeDescId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeDescId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeDescId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeDescId);
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text still goes into the
        // saved state and is reapplied on recreation.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it afterwards. The list to fill goes over through setCurrentPlaylist before the intent
        // is sent, built with the same key as onCreate's resource list and the current modes. The
        // refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent msgIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1603899384_d99a2f4435_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1603899384_d99a2f4435/playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1603899384_d99a2f4435_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1603899384_d99a2f4435_track_files);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1603899384_d99a2f4435_track_titles);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603899384_d99a2f4435_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1603899384_d99a2f4435_track_types);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1603899384_d99a2f4435_playlist.json");
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Populate the RecyclerView with the current playlist.
     */
    private void refreshPlaylistView()
    {
        // Before onCreate has found the view there is nothing to fill.
        if (recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click, item and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1603899384_d99a2f4435));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position comes from the listIndex preference that saveScrollPosition wrote.
        restoreScrollPosition();
        if (playlist == null || audioService == null)
        {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts this playlist's own playback or pause; the request is dropped either
        // way.
        if (autoPlayTrack >= 0)
        {
            boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isOurPlaylist))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingReload = false;
        }
        else if (pendingReload)
        {
            boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isOurPlaylist))
            {
                playTrackAt(0);
            }
            pendingReload = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Modes live in the file named by PREFS_NAME. Scroll position and player state live in
        // this activity's own getPreferences file.
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins; because loadRepeatModePref defaults to OFF, the playlist and
     * service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL, with
     * the later steps reached only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * text is not a constant name, which setRepeatMode avoids by writing mode.name().
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity-private preferences with 0 as default, so a first visit starts at the top.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * When no row is fully visible, as with an empty list, position -1 is stored as 0. The player
     * state name and current index are stored alongside when a playlist exists.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean serviceHasThisPlaylist()
    {
        // Compares by isSamePlaylist, not identity, so a reloaded copy of this playlist still
        // counts; most controls and AudioServiceReceiver use it to ignore playback of other
        // playlists.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Below Android M there is no runtime write-settings permission, so true is returned.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // If the menu item does not exist yet, startProgressPending records the request and
        // onCreateOptionsMenu starts the animation once the item is there.
        boolean delayStart = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }
        startProgressPending = delayStart;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even with no menu item yet, so a menu built later does not
        // start the animation.
        startProgressPending = false;
    }

    /**
     * Refresh the "now playing" text area.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every refresh because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With a service holding this playlist the bar is enabled and synced; otherwise every
            // control resets to an idle state.
            if (audioService != null && serviceHasThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    String text;
                    // The title is replaced only when the view has not been cached, nothing was
                    // shown yet or no_track is showing, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int dur = audioService.getDuration();
                    // A duration of -1 shows 0:00, as for the position.
                    text = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(text);
                    // Starts the once-a-second progressUpdater while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh; a user drag seeks the service only while
                // it still holds this playlist, but the time text follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (serviceHasThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: bar disabled at 0, both times 0:00, no_track as title, blinking
                // stopped and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Only the file name travels in the intent; the list itself is passed through
        // setCurrentPlaylist just before the service is started.
        Intent msgIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1603899384_d99a2f4435_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1603899384_d99a2f4435_playlist.json");
        Audioplayer_1603899384_d99a2f4435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking()
    {
        // Runs only once the time view is known, and forces it visible because a stopped blink may
        // leave it hidden.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0)
        {
            return;
        }
        playTrackAt(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos)
    {
        // The group id of each entry encodes the action and the item id carries the track
        // position, which onContextItemSelected reads back; an invalid position adds nothing.
        // Example: a long press on row 4 of a known track adds (6, 4) for track info, then (1, 4),
        // (2, 4), (3, 4) and (4, 4) where enabled, with ringtone also needing a phone radio.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item gets a generic header and no track info entry, but the sound and
                // share entries are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1603899384_d99a2f4435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key material.
        return library.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes back from the write-settings screen opened by
        // writeSettingsRequest. If writing is now allowed and a request is pending, it continues
        // to the storage permission step; if writing is still not allowed, the pending request is
        // dropped. The superclass always sees the result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingMode != -1 && pendingPosition != -1)
                {
                    requestStorageAndSet(pendingMode, pendingPosition);
                }
            }
            else
            {
                pendingMode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Dispatches on the clicked view's id; each branch either sends an action intent to
            // the service or changes local state.
            int vid = v.getId();
            Intent msgIntent;
            if (vid == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so play always
                    // targets this screen's list; with no playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vid == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (vid == R.id.prev)
            {
                // If the service holds this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows redraw, with a toast
                // when there is no playlist.
                if (serviceHasThisPlaylist())
                {
                    msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                else if (playlist != null)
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
            else if (vid == R.id.next)
            {
                // Same three cases as previous, stepping forward with AdvanceReason.MANUAL when
                // the service does not hold this playlist.
                if (serviceHasThisPlaylist())
                {
                    msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                else if (playlist != null)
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
            else if (vid == R.id.indicator_shuffle)
            {
                // Toggles between two modes: SEQUENTIAL turns into SHUFFLE and any other mode into
                // SEQUENTIAL, each with its toast.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; example: while ONE_TRACK is
                // stored a click selects ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode)
                {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position given in onCreateContextMenu, and the group id picks
        // the action; -1 goes to the superclass.
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Without write-settings permission a sound entry goes through
                // writeSettingsRequest, onActivityResult, requestStorageAndSet and
                // onRequestPermissionsResult before setAsSound; with it the chain starts at
                // requestStorageAndSet. Groups 2 and 3 follow the same chain.
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSIONS_RINGTONE_SET, id);
                        } else {
                            writeSettingsRequest(PERMISSIONS_RINGTONE_SET, id);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSIONS_NOTIFICATION_SET, id);
                        } else {
                            writeSettingsRequest(PERMISSIONS_NOTIFICATION_SET, id);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(PERMISSIONS_ALARM_SET, id);
                        } else {
                            writeSettingsRequest(PERMISSIONS_ALARM_SET, id);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Share sends buildNowPlayingText's text for the row as plain text,
                        // falling back to listening_to with the app name when that text is empty;
                        // a missing playlist or item shows a toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        // Download and play: a PLAY intent for AudioService, carrying track index,
                        // player type, playlist id, manager prefix, title and a nested load
                        // intent, is wrapped in a PendingIntent and handed to the download as its
                        // autoplay intent.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one, since PendingIntent matching ignores extras; the nested
                            // load intent gets its own code for the same reason.
                            int reqCode = RequestCodes.next();
                            Playlist curList = playlist;
                            String trackTitle = track.title;
                            Intent actionIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", id);
                            actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (curList != null)
                                actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", curList.id);
                            actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1603899384_d99a2f4435_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                            Intent loadIntent = Audioplayer_1603899384_d99a2f4435_PlaylistManager.createLoadIntent(this, "Audioplayer_1603899384_d99a2f4435_playlist.json");
                            actionIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, actionIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent goes to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                                    dlIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(dlIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        // Download only: the same checks, then a direct downloadFile call or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent dlIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                                dlIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            } else {
                                audioCacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download is sent only to a connected cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Resume and play both fall through to playTrackAt.
                case 14:
                    // Resume
                case 15:
                    // Play
                    playTrackAt(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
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
                case 19:
                    // Delete Cached Item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Delete uses the connected cache service or, failing that, a DELETE
                            // intent to AudioCacheService.
                            if (audioCacheService == null) {
                                Intent delIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                startService(delIntent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its checks kept it from acting.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires the controls, restores saved state, then picks how to get the playlist, and
        // finally sets volume stream, ad, rotation and theme colours.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1603899384_d99a2f4435_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several methods, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_NAME_TRACKINFO_SHOWING);
            // A restored pending item counts as restoring track info, which, like an open info
            // dialog, makes the playlist load below use a max age of 0.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LASTBAD7_HTML_BUNDLE_NAME);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_NAME_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_NAME_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_NAME_STATUS_TEXT);
            // Reapplies the last title so it shows before the service connects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(BUNDLE_NAME_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NAME_REFRESH_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_NAME_PLAYLIST_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically, consumed once playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingReload = false;
        // If the manager is not already loading, an expandable playlist is loaded asynchronously
        // with a max age of 86400000 ms (24 hours), or 0 when track info is shown or restored;
        // otherwise the list is built directly from the four resource arrays and shown at once.
        // While a load is in progress nothing is started here, and PlaylistManagerReceiver handles
        // the list when its broadcast comes.
        if (!Audioplayer_1603899384_d99a2f4435_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603899384_d99a2f4435_track_types, R.array.Audioplayer_1603899384_d99a2f4435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1603899384_d99a2f4435/playlist_26";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audioplayer_1603899384_d99a2f4435_track_files, R.array.Audioplayer_1603899384_d99a2f4435_track_titles, R.array.Audioplayer_1603899384_d99a2f4435_track_descriptions, R.array.Audioplayer_1603899384_d99a2f4435_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable and refresh flags are recomputed, while a recreated
            // activity keeps the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603899384_d99a2f4435_track_types, R.array.Audioplayer_1603899384_d99a2f4435_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1603899384_d99a2f4435_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 picks theme colours until onToolbarSwatchReady supplies a text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are created once per id and reused, with onPrepareDialog run before
        // every show; removeDialog drops the instance so the next showDialog creates and prepares
        // it anew.
        switch (id)
        {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel clear showingTrackInfo, so a saved state no longer
                                // marks the dialog open.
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
            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and removes the dialog, so the
                // next info request recreates it and its preparation starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; if the animation was
        // requested before the menu existed, it starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running metadata lookup and drops the pending item and service reference
        // before the superclass tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu apply only with a playlist; without one the item
                // falls through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Prefers the service's now-playing text when it has a track, adding the uri of a
                // remote current item, and otherwise uses the local current item; example: now
                // playing Song from a remote item gives listening_to of Song, a space, then the
                // uri. Empty text falls back to listening_to with the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += curItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for the shuffle items, so super.onOptionsItemSelected also
                // sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Each time the screen leaves the foreground the scroll position is stored for
        // restoreScrollPosition.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACKINFO:
                // Fills the sections from the trackInfo fields; each hides its heading, divider
                // and text when its value is null or empty, and a missing title shows
                // track_has_no_title. Nothing changes unless showingTrackInfo is set and the view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year come only from local tag lookups; showTrackInfo
                    // blanks them, so for streams these sections hide.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section holds the status lines built in showTrackInfo and is
                    // empty for local tracks.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted rather than applied at once, so it runs
                                // after this preparation and the dialog's show have finished; the
                                // offset is restored only when a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACKINFO:
            {
                // Starts the lookup for pendingTrackInfoItem, set by the context menu or restored
                // from the bundle.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams query their status page through StreamInfoTask unless isNewHtml
                    // rejects the uri, in which case the dialog opens at once without a stream
                    // section.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // becomes lastBadHtml, so isNewHtml skips that stream next time.
                                @Override
                                public void onError(String html, int code)
                                {
                                    if (code == -1 || code == -3)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        // For local tracks the callback fills artist, album and year from the
                        // info, or blanks when info is null, and swaps the progress dialog for the
                        // info dialog.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACKINFO);
                            }
                        };
                        // get local data (asset or file)
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                // Asset names are relative to the playlist folder: folder tracks
                                // and uri a.mp3 open tracks/a.mp3, and a null or empty folder
                                // opens a.mp3 as is.
                                String baseName = item.uri;
                                String folderName = playlist.folder;
                                String assetName = folderName != null && !"".equals(folderName) ? folderName + "/" + baseName : baseName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException ex)
                            {
                                // A missing asset still opens the info dialog, without tag data,
                                // after the progress dialog is removed on the handler's thread.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other local items are read from the path in uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed in a posted
                    // runnable, after showDialog has shown it, rather than during its preparation.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the current modes: SEQUENTIAL checks
        // shuffle_mode_off and anything else shuffle_mode_on; ONE_TRACK and ALL_TRACKS map to
        // their entries and every other mode to repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending mode; only a first result of PERMISSION_GRANTED sets the
        // sound at pendingPosition. The pending request is cleared for every code, including those
        // passed to the superclass.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingMode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react: the content ad refreshes, an EXPANDED status starts a
        // new expansion, a SAVED one reloads the file with a 86400000 ms max age, and any other
        // status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1603899384_d99a2f4435_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the track info state and refresh flags; the scroll offset is stored only while the
        // dialog shows with its view, so otherwise onCreate reads the default 0.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(LASTBAD7_HTML_BUNDLE_NAME, lastBadHtml);
        outState.putBoolean(BUNDLE_NAME_TRACKINFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_NAME_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_NAME_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_NAME_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_NAME_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_NAME_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_NAME_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_NAME_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_NAME_PROGRESS, startProgressPending);
        outState.putBoolean(BUNDLE_NAME_REFRESH_BUTTON, needRefreshAction);
        outState.putBoolean(BUNDLE_NAME_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_NAME_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound once per start-stop cycle with a START intent; bindRequested
        // blocks a repeat until onStop clears it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent sendIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            sendIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(sendIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if (!cacheBound)
        {
            // A failed bind returns false and leaves the flag clear, so the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // within this process reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter playbackReceiverFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            playbackReceiverFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackReceiverFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            playbackReceiverFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            playbackReceiverFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            playbackReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackReceiverFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }
        // Draws the idle or current state right away; the connection callback refreshes it again
        // once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports that it is already
        // saving or expanding.
        if (playlistExpandable && !Audioplayer_1603899384_d99a2f4435_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop ends early.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // swatch -1 leaves the controls background as it is; textColor goes to applyThemeColors,
        // where -1 again means theme colours.
        if (swatch != -1)
        {
            toolbarSwatchColor = swatch;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expansion, and ERROR stops the refresh animation when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has no list or holds that same playlist.
                boolean needPlaylistUpdate = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and applied to the new list, so the stored
                // preferences win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1603899384_d99a2f4435_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved straight back, now carrying the current modes.
                    savePlaylist();
                    // When the service had no list or the old one, it gets the new list again
                    // after applyServicePlaylist, and its resume position is reset.
                    if (needPlaylistUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, the blink restarts when the service is paused on
                    // this playlist.
                    if (audioService != null && serviceHasThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needPlaylistUpdate = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1603899384_d99a2f4435_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needPlaylistUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when the manager gave no list.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored, so this screen reacts only to its own
            // playback.
            if (!serviceHasThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf on the STATE extra picks the case; a missing extra makes valueOf throw
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and zeroes the bar and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets bar, time and buttons, stops blinking and blanks the title
                    // unless it is unset or no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs a full refreshPlaybackUi, which also restarts the progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the bar and time text to the SEEK_POSITION extra, 0 when absent.
                    int seekPos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and the title is
                // something other than no_track, a new text is blanked instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // Errors show the ERROR_MESSAGE extra in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of every playlist item in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean>
    {
        /**
         * Set by cacheServiceConnection before execute; doInBackground reads playlist, services
         * and helpers through it.
         */
        Audioplayer_1603899384_d99a2f4435 owner;

        @Override
        protected Boolean doInBackground(Boolean[] params)
        {
            // Runs on a background thread and returns whether any cache entry changed.
            Playlist list = owner.playlist;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cacheService = owner.audioCacheService;
            boolean updateRequired = false;
            if (list != null && cacheService != null)
            {
                // With the audio service present each cached track is reconciled and the current
                // track gets a playback state; without it only pinning and downloaded states are
                // reconciled.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isOurPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is tested against
                    // AudioItem.empty(), and the later branches check isOurPlaylist as well.
                    AudioItem currentItem = isOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED entry is pinned if caching is on
                                // and the file exists, otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live track
                                // starts downloading; a PLAYING or STREAMING entry that is not
                                // this playlist's current track becomes STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isOurPlaylist || !isCurrent))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left as is.
                            if (isOurPlaylist && isCurrent)
                            {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying())
                                {
                                    newStatus = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                updateRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same pinning rules without a service; entries needing no change are skipped
                    // and do not count as changes.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }
            return updateRequired;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread and redraws the rows only when not cancelled, something
            // changed and the view still exists.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
