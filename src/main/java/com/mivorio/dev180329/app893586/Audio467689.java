/*
 * Runs a screen that lists an audio playlist and controls a separate playback service and a cache
 * service, both bound in onStart and unbound in onStop. The playlist is built from resource arrays
 * in onCreate or, when it must be expanded, loaded from a saved JSON file by a playlist manager
 * service that answers by local broadcast; PlaylistManagerReceiver then installs the list, syncs
 * it into the playback service and redraws the adapter. Commands reach the playback service as
 * start intents, and its state comes back through AudioServiceReceiver, which drives the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes live in shared preferences
 * and are applied to both the screen's list and the service's list. Row context menus share
 * tracks, show track info in managed dialogs, manage cached downloads, and hand tracks to a
 * service that sets ringtone, notification or alarm sounds after a chain of write-settings and
 * storage permission requests.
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

public class Audio467689
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name, looked up once in onCreate; the share paths pass it to
     * AppInfo.getAppName for the fallback "listening to" text when no track text is available.
     */
    int appNameId = -1;
    private static boolean firstRun = true;
    /**
     * Last toolbar swatch colour, stored only when onToolbarSwatchReady receives a value other
     * than -1, and applied as the background of the music controls bar.
     */
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown by this screen. It is built from resources in onCreate or replaced by a list
     * the playlist manager publishes, and onServiceConnected may swap in the service's own
     * instance when both describe the same playlist, after which the activity and the service work
     * on one object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is not found. It is
     * saved across recreation and compared with the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * True from the moment showTrackInfo or a file-info result shows dialog 2 until its OK button
     * or cancel clears it. onCreate also uses it to request the playlist file with a zero age
     * limit, and onSaveInstanceState stores the dialog's scroll only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. Captured in onSaveInstanceState, reset to
     * 0 for each new result, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The metadata task now fetching track info, if any. It is cancelled by the progress dialog's
     * cancel listener and in onDestroy, and set back to null by the result callbacks.
     */
    MetadataTask infoTask;
    /**
     * The six trackInfo strings hold what dialog 2 shows. onPrepareDialog hides a section's
     * heading, rule and text whenever its string is null or empty, so for streams the artist,
     * album and year sections disappear because showTrackInfo sets them to "".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context group 6 sets it before showing progress dialog 3,
     * whose onPrepareDialog reads it; results and cancel clear it, and it is parcelled on save so
     * onCreate can see that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Value last passed to the stream-info error callback for the codes -1 and -3. isNewHtml
     * compares a stream uri against it, and a match skips the network fetch and opens the dialog
     * with empty stream info instead.
     */
    volatile String lastHtml;

    /**
     * Static, so one checker serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 when no sound request is waiting; always set and cleared together with pendingPosition.
     */
    private int permRequestCode = -1;
    /**
     * Track index belonging to the request held in permRequestCode; onRequestPermissionsResult and
     * onActivityResult hand it back to setSoundFromItem or setSoundWithPermission.
     */
    private int pendingPosition = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound playback service taken from the binder's reference in onServiceConnected. Code
     * touching it checks for null first; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds only
     * while it is true, and onStart skips binding while it stays true.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, null until cacheConnection connects and again after onStop. Context
     * actions call it directly when present and otherwise send the equivalent start intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Whether the track resources must be expanded by the playlist manager. When true, onCreate
     * loads the saved playlist file instead of building from resources, onStop saves it, and
     * onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present. Whichever of
     * refreshTrackList and onServiceConnected first sees both consumes it and sets it back to
     * false; autoPlayTrack takes precedence over it.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refresh menu item, kept only when refreshNeeded holds. Until the menu exists it is null, and
     * startRefreshAnimation then records progressPending, which onCreateOptionsMenu reads to start
     * the animation late.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation, because onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshNeeded;
    /**
     * Background pass that reconciles cache records with files and playback; started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reused by showToast so quick shuffle and repeat taps replace the shown message instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white and are overwritten by applyThemeColors;
     * primaryColor tints the controls, indicatorColor the shuffle and repeat indicators when their
     * mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while connected; bindPending blocks a second bindService from onStart
     * or playTrack while a bind is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ImageButton playButton;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
     * shareAsAction pins share to the toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Phase of the blinking elapsed-time label, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by the info
     * callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader trackInfoLoader;
    /**
     * Display rotation recorded in onCreate, -1 if the display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once by refreshTrackList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases the fixed prefix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service, the playlist and a match per isSamePlaylist all hold. Broadcast
     * handling, the seek bar and the play/pause buttons use it so that playback of another
     * screen's list does not drive this screen.
     */
    private boolean serviceHasThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Called before the options
     * menu exists, it only sets progressPending so the menu can start the animation when it is
     * created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending in every case so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save it to the JSON file afterwards. An empty expander carrying key, modes and owner class
     * is published through the manager's static current-playlist slot before the intent is sent,
     * so the service finds it when it handles EXPAND. The reply arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467689_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467689/playlist_53";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio467689_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467689_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467689_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467689_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467689_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467689_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes this.playlist through the same static slot, then asks the manager to write it to
     * the JSON file; the slot must be filled first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.action.SAVE", null, this, Audio467689_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467689_playlist.json");
        Audio467689_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the age limit unchanged. onCreate
     * and onRestart pass 86400000 ms, one day (24 × 60 × 60 × 1000), or 0 from onCreate while
     * track info is shown. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a
     * fresh expansion.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.action.LOAD", null, this, Audio467689_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467689_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call installs a PlaylistAdapter, later calls swap the
     * playlist into the existing one. It then scrolls to the saved row and runs any waiting
     * auto-play. Returns early if the recycler view is not set yet.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467689);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState, or row 0 when none was saved.
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            boolean startTrack = false;
            boolean isSamePlaylist = false;

            // autoPlayTrack wins over pendingAutoPlay and clears both. Playback starts only when
            // the service is stopped, or paused on a different playlist. Example: autoPlayTrack 3
            // with the service paused on another list plays track 3; paused on this same list
            // plays nothing, yet the request is still dropped.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startTrack = true;
                }
                if (startTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
                return;
            }


            // Same rule for a plain auto-play, which always starts at track 0.
            if (pendingAutoPlay) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    startTrack = true;
                }
                if (startTrack) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Starts playback of one index. It marks the index current, looks the item up through the
     * adapter and stops if there is no item or no service. Otherwise the service receives this
     * playlist with resume reset, a play intent carries the index, and the UI is refreshed now if
     * bound, or after onServiceConnected when a bind is started here.
     */
    private void playTrack(int trackIdx) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIdx);
        }

        // Assumes onCreate has set recyclerView; an index the adapter has no item for ends the
        // call here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(trackIdx)) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIdx);
        startService(intent);
        // updatePlayerUi rewrites the title only when titleView is null or the title shows
        // no_track, so dropping the cached view lets the new track's text appear.
        titleView = null;

        if (!serviceBound) {
            bindPending = true;
            // Binds with the same play intent; bindPending keeps onStart from issuing a second
            // bind meanwhile.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    @Override
    public void onItemClick(int trackIdx) {
        // Negative positions are ignored.
        if (trackIdx < 0) {
            return;
        }

        playTrack(trackIdx);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action dispatched in
     * onContextItemSelected and its item id carries the row position. An index the playlist
     * rejects gets no menu; a null item gets a generic header and no info entry. The ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position set in onCreateContextMenu. -1 marks items not built
        // there, which go to the base class.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Starts true so each handled group reports the event consumed; only the default branch
        // asks the base class.
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set ringtone, notification or alarm sound. Without the write-settings
            // permission a dialog leads to the system screen first; onActivityResult then resumes
            // with the same type and position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares a text description of the row, or an app-name message when describeItem
            // returns empty text. A missing playlist or item shows an error toast and nothing is
            // started.
            case 4:
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Remembers the row and shows progress dialog 3; its onPrepareDialog starts the
            // metadata fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Download and then play. Only downloadable items that are not live streams qualify. A
            // play intent for AudioService carries the index, playlist id, manager prefix, title
            // and a PendingIntent that reloads the playlist file; it is itself wrapped in a
            // PendingIntent that the cache service receives to fire after downloading.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist queuePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (queuePlaylist != null) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467689_PlaylistManager.getNamePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio467689_PlaylistManager.createLoadIntent(this, "Audio467689_playlist.json");
                        // The load intent and the auto-play intent each get their own
                        // RequestCodes.next() value, so the two PendingIntents are kept apart.
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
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

            // Download only, with the same eligibility test as group 11 and AUTOPLAY false on the
            // intent path.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none bound the selection does
            // nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pauses only when the service plays this playlist and the row is its current track;
            // any other row leaves playback alone.
            case 16:
                boolean paused = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            paused = true;
                        }
                    }
                }
                if (paused) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Same condition as the pause group, sending the stop action instead.
            case 17:
                boolean stopped = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            stopped = true;
                        }
                    }
                }
                if (stopped) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Resets the saved progress of the row to 0. For the current track of this playlist
            // the service also seeks to 0; other rows need the bound cache service. The list is
            // redrawn only when something was reset.
            case 18:
                boolean updateList = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Builds the share text. A title is followed by whichever of album, artist and year are
     * non-empty in parentheses, then by the uri for remote items; without a title the uri alone is
     * used, or "" when it is null. Example: title "Song", album "A", no artist, year "1999", local
     * file gives "Song (A, 1999)" inside the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = ((title != null) && (title.length() > 0));
            String album = audioItem.album;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            String artist = audioItem.artist;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            String year = audioItem.year;
            boolean hasYear = ((year != null) && (year.length() > 0));

            if (hasTitle) {
                message = title;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        // Only the year remains here, since the outer test needed album, artist or
                        // year and neither album nor artist is set.
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.isRemote()) {
                    String uri = audioItem.uri;
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += uri;
                }
            } else {
                message = audioItem.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                }
            }
        }

        // Wrapped in the listening_to format in every case, also when message is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Here permRequestCode holds the sound type and pendingPosition holds the track index. Both
     * return to -1 when the dialog ends any way other than OK. OK opens the system write-settings
     * screen, and onActivityResult with code 50 resumes the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIdx) {
        // Stored before the dialog so its callbacks and onActivityResult can read the pending
        // request.
        permRequestCode = soundType;
        pendingPosition = trackIdx;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry on the settings screen;
                        // request code 50 is matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        permRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        permRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound: checks the external storage write permission. If granted, it
     * dispatches the sound type (1 ringtone, 2 notification, 3 alarm) to setSoundFromItem and
     * clears the pending pair. If not, it asks for the permission, after a rationale dialog when
     * the platform says one should be shown, with the sound type as request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void setSoundWithPermission(int requestCode, int trackIdx) {
        permRequestCode = requestCode;
        pendingPosition = trackIdx;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads the field at click time; only the cancel paths clear it,
                                // so it still holds the sound type here.
                                ActivityCompat.requestPermissions(Audio467689.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                permRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                permRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Types other than 1 to 3 set nothing, but the pair is still cleared.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(trackIdx, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(trackIdx, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is treated as
     * allowed.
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
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Validates in order and stops at the first failure with a toast: external storage mounted,
     * playlist present, index valid with a non-null item, not a live stream, and telephony when
     * the type is ringtone. The work itself is left to SetRingtoneService, which receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int trackIdx, int type) {
        String message;

        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        // A cleared position of -1 fails here and produces the could-not-get-item toast.
        if (playlist.isValidIndex(trackIdx)) {
            audioItem = playlist.getItem(trackIdx);
        } else {
            audioItem = null;
        }

        if (audioItem == null) {
            message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to this screen's list, shuffling it for SHUFFLE, and then to the
     * service's list. The service list is reshuffled only if hasSameOrder reports a different
     * order from this list, or when this screen has no list. The mode name is then stored under
     * PLAYLIST_MODE with a synchronous commit, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Updates the indicator whether or not either list exists, so the icon follows the chosen
        // mode.
        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and this list, updates the indicator, stores the mode
     * name under REPEAT_MODE and shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null text is ignored. The toast is created once with empty text and then reused, so
     * a new message replaces the one still showing.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Receives the bound playback service. After unwrapping it from the binder's reference, it
     * refreshes the controls and restarts blinking if this list is paused. It then reconciles
     * playlists: an empty service gets this list, a matching one replaces this list so both share
     * one instance, and a different non-empty list is left playing. Any waiting auto-play runs
     * last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if ((audioService != null)
                    && serviceHasThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-length service playlist counts as empty and receives this list
                // with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and player state,
                    // and the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshTrackList, this path starts the track without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are updated from the saved preferences even when no playlist exists yet.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It sets audio_cache.dat as the current cache file, merges this
     * screen's Audio467689_cache.dat into the service, in that order, and starts a CacheSyncTask
     * that runs against the now-available cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467689_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio467689.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoLoader is dropped as well when the cache connection is lost.
            trackInfoLoader = null;
        }
    };

    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible, so the label alternates between shown and hidden.
        // stopBlinking stops the timer and leaves the label visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A named preferences file holds the shuffle and repeat modes, while the list scroll and
     * player state go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none was stored. The fallbacks to the playlist, the
     * service and OFF apply only if no preferences object is returned. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not one of the mode names.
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
     * Same rule for shuffle: the stored mode, SEQUENTIAL by default, with the playlist and service
     * fallbacks used only without preferences.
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

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences == null) {
            return null;
        }

        String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        String modeName = sharedPreferences.getString("PLAYLIST_MODE", defaultMode);

        return Playlist.ShuffleMode.valueOf(modeName);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences == null) {
            return null;
        }

        String defaultMode = Playlist.RepeatMode.OFF.name();
        String modeName = sharedPreferences.getString("REPEAT_MODE", defaultMode);

        return Playlist.RepeatMode.valueOf(modeName);
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because none
     * is fully visible or the list is empty, plus the playlist's player state and current index
     * when a playlist exists. Does nothing before the layout manager is created.
     */
    private void saveListState() {
        int first;

        if (layoutManager == null) {
            return;
        }

        first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1) {
            first = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * Scrolls to the stored row, 0 when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * -1 means no swatch colour; the link colour is passed on, where -1 again means to take the
     * colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int linkColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(linkColor);
    }

    /**
     * Builds the screen: inflates the music controls, wires the controls to onClick, sets up the
     * list, restores saved state and chooses the playlist source. Expandable playlists are loaded
     * asynchronously through the playlist manager, others are built from resources and shown right
     * away. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467689_activity_title);

        // The stub's id is music_controls; after inflation the controls root takes its place.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id has not been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track-info fetch was under way at save time, so the playlist file is
        // requested with a zero age limit as it is while the dialog shows.
        boolean showingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text from before recreation; setTrackTitleText also stores it
            // back in statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent extra selects a track to auto-play; pendingAutoPlay starts false here
            // whatever the intent holds.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading, no second load starts and this screen waits for its
        // broadcast. Without saved state the expandable and refresh flags are recomputed, and a
        // running expansion restarts the refresh animation.
        boolean loading = Audio467689_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467689_track_types, R.array.Audio467689_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 while track info is shown or being fetched, otherwise one day in milliseconds.
                long maxAge = (showingTrackInfo || showingInfo) ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467689/playlist_53";
                expander = expander.fromResources(this, R.array.Audio467689_track_files, R.array.Audio467689_track_titles, R.array.Audio467689_track_descriptions, R.array.Audio467689_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio467689_track_types, R.array.Audio467689_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }
            boolean expanding = Audio467689_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Sets the control colours. primaryColor comes from linkColor, or from the toolbar theme when
     * linkColor is -1. indicatorColor is the theme's secondary colour derived from primaryColor,
     * or primaryColor when no toolbar theme resolves. Play, pause, previous, next, title and both
     * times get primaryColor; shuffle and repeat get indicatorColor until their icon updates set a
     * per-mode colour.
     */
    private void applyThemeColors(int linkColor) {
        if (linkColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, resId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            primaryColor = linkColor;
        }

        indicatorColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, resId);
            indicatorColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The three text setters look their view up lazily and cache it; onStop drops titleView, so
     * the next title call looks it up again.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text reaches
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * makes the label visible in case the last tick hid it.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE does not. The ringtone
     * entry is hidden and refused on devices reporting no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    // Checks that a cached file with the given name exists on disk.
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the path the cache service builds for the name.
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getItemPath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set playlist to newPlaylist just before calling, so this compares
                // the service list with the new one. When equal, only the player state is copied.
                // A different playlist returns early, before any handover.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if it still points at the item being
                    // played; otherwise searches the new list for that item, then for its uri.
                    // Example: the service plays X, stored at index 4, but the new list has X at
                    // 6; indexOf gives 6 and the new list is marked at 6.
                    int trackIdx = servicePlaylist.getCurrentIndex();
                    if (trackIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIdx), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            trackIdx = newPlaylist.indexOf(nowPlayingItem);
                            if (trackIdx == -1) {
                                trackIdx = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            trackIdx = -1;
                        }
                    }
                    // -1 and other invalid indexes leave the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(trackIdx)) {
                        newPlaylist.setCurrentIndex(trackIdx);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist; the new list is then handed over
            // without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = parentChecker.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed. The refresh item is
     * kept only when refreshNeeded holds, and an animation requested before the menu existed
     * starts now; otherwise refreshItem is cleared so later animation calls only set
     * progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. The shuffle choices apply the mode and still leave handled false,
     * so the base class also receives them. The repeat choices apply only when a playlist exists
     * and otherwise go to the base class. Refresh saves the list position, then re-expands the
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Share text comes first from the service's now-playing text and remote uri when it
            // has a track, then from the playlist's current item, and finally from the app name. A
            // now-playing text equal to no_track counts as empty.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                        String uri = nowPlayingItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            // Only shows the no-current-track message; the list is not scrolled.
            case R.id.goto_current_track:
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Recorded as true here; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Synchronises the seek bar, times, title and play/pause buttons with the service. While the
     * service plays this list the bar is enabled, its max set to the duration and its progress to
     * the position, with -1 shown as 0:00; progressUpdater is scheduled one second later while
     * playing. Otherwise everything is reset to the no_track state, blinking stops and the list is
     * redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                int position = -1;

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when nothing better is shown: no
                    // cached view, no text, or the no_track text.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String currentTrack = audioService.getNowPlayingText();
                        setTrackTitleText(currentTrack);
                    }

                    position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on each call. Only user drags seek, and only while the service
                // plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String time = "0:00";
                setCurrentTimeText(time);
                setTotalTimeText(time);
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops when playback stops, and
     * also after onStop, which sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with playback, then redraws the list if any record changed. doInBackground returns whether a
     * record was changed; the isCancelled checks let onStop end the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio467689 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            final AudioCacheService cache = activity.audioCacheService;

            if ((currentPlaylist != null) && (cache != null)) {
                // With caching disabled no file counts as present, so pinned items are unpinned
                // and downloaded ones reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isCurrentPlaylist) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        // Items are compared with the empty item instead of the service's current
                        // item when the service plays another list.
                        nowPlaying = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            // Pinned with the file missing or caching off: unpin. Unpinned but
                            // DOWNLOADED: pin if the file exists and caching is on, else reset to
                            // NONE. Example: a pinned item whose file was deleted loses its pin
                            // and marks the pass as changed.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    cache.setItemFlag(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto-download is on. Items marked
                            // PLAYING or STREAMING that are not this list's now-playing item
                            // become STOPPED.
                            if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isNowPlaying)) {
                                cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The now-playing item is marked STREAMING, PLAYING or PAUSED from the
                        // service's state; in any other state it is skipped without marking a
                        // change.
                        if (isCurrentPlaylist && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded-file reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // A cancelled task changes nothing on screen.
            if (isCancelled()) {
                return;
            }
            if (cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them unless the service plays
     * this list. STATE_CHANGED resets or updates the controls per state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // In the stopped state the title is blanked unless it already shows
                        // no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pause starts the blink timer; Preparing, Stopped and Playing stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int audioPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    String timeText = TimeFormatter.format(audioPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked unless the title already shows no_track, matching the Stopped
                // handling above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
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
     * Reacts to the playlist manager. A loaded or expanded list replaces this screen's list with
     * the preference modes applied, is synced into the service, shown, and handed to the service
     * when updateService allows. A failed load starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Computed before playlist is replaced, so the service is compared with the old
                // list. It is true only when a service exists and holds either no playlist or the
                // same list as before. That also guarantees audioService is non-null wherever
                // updateService is used below.
                if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                // Read before the replacement so the stored preferences, not the modes in the
                // file, decide shuffle and repeat.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio467689_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back to the file, now carrying the preference modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if ((audioService != null) && serviceHasThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio467689_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs even when no expanded list was published, so the animation ends either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * For expandable playlists only: refreshes ads and checks the manager's stored status.
     * EXPANDED re-expands the playlist, SAVED reloads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the dialog and title state under the keys onCreate reads back. The info dialog's
     * scroll is captured only while it shows and its view exists; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent and the cache service, registers the three
     * local receivers, then refreshes the controls. Each step is skipped while its flag or field
     * shows it is already done, and onStop undoes each, so a stop followed by a start repeats them
     * once. Until the connection arrives, updatePlayerUi works with whatever audioService holds,
     * null on the first start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467689.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving; then the cache task is cancelled, both services unbound, the receivers
     * unregistered and the cached views dropped. Setting seekBar to null also ends the
     * progressUpdater loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Audio467689_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and stops the blink timer before the base class destroys the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467689_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist. Previous and next go to the service when it plays this list;
     * otherwise they only move this list's current index and redraw. The shuffle indicator
     * toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int resId = view.getId();
        Intent intent = null;

        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio467689.this, audioService.getClass());
                int trackIdx;
                if (playlist != null) {
                    trackIdx = playlist.getCurrentIndex();
                } else {
                    trackIdx = 0;
                }
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIdx);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio467689.this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio467689.this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.prev) {
            if (serviceHasThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Audio467689.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio467689.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.next) {
            if (serviceHasThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audio467689.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio467689.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types;
     * setSoundFromItem passes only those.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called with the result of a stream-info fetch. The task fields are cleared at once; the rest
     * is posted to the handler, which removes the progress dialog and fills the info strings. A
     * stream info other than the shared empty instance adds its song title after two line breaks
     * and an online or offline status with listener and bitrate lines; artist, album and year are
     * cleared, so only title, status and description show.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String statusInfo = "";
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // Any non-zero status counts as online.
                        if (streamInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String line1 = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String line2 = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String line3 = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String line4 = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        statusInfo = status + newLine + line1 + newLine + line2 + newLine + line3 + newLine + line4;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = statusInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml. Example: with lastHtml null, any
     * non-null uri is new.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = ((newHtml != null) && !newHtml.equals(lastHtml));
        return isNew;
    }


    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; a repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Code 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is waiting, it continues to the storage permission step; otherwise the request is
     * dropped. The base class is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if ((permRequestCode != -1) && (pendingPosition != -1)) {
                        setSoundWithPermission(permRequestCode, pendingPosition);
                    }
                } else {
                    permRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types set by setSoundWithPermission. A grant sets the
     * sound for the remembered position; a denial or empty result does nothing. The pending pair
     * is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills and shows or hides the info
     * sections from the trackInfo fields. For 3 it starts fetching info for pendingItem, so each
     * showDialog(3) triggers a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtistInfo = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtistInfo) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);

                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbumInfo = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbumInfo) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYearInfo = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYearInfo) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcastInfo = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcastInfo) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescriptionInfo = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescriptionInfo) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the saved scroll position is applied after the new
                            // description text has been laid out.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query stream info unless their uri matches lastHtml, in which
                    // case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo substream) {
                                    showTrackInfo(item, substream);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // becomes lastHtml, so isNewHtml skips that stream next time.
                                @Override
                                public void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            StreamInfo streamInfo = StreamInfo.empty();
                            showTrackInfo(item, streamInfo);
                        }
                    }
                    else {
                        // Non-stream items read their tags through a TrackInfoCallback; a non-null
                        // result fills artist, album and year and opens dialog 2.
                        pendingItem = item;
                        TrackInfoCallback fileListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (info != null) {
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else if (!isFinishing()) {
                                                // A file without readable tags (null) gets a toast, not the dialog.
                                                String pendingMessage = getString(R.string.unable_to_get_track_info);
                                                Toast.makeText(Audio467689.this, pendingMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths get the playlist folder as prefix when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3". An IOException from opening
                        // the asset ends the fetch with the unable-to-get-info toast.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String subFolder = playlist.folder;
                                if ((subFolder != null) && !"".equals(subFolder)) {
                                    fileName = subFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (!isFinishing()) {
                                                String text = getString(R.string.unable_to_get_track_info);
                                                Toast.makeText(Audio467689.this, text, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by a FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(fileListener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is removed and the failure toast
                    // shown unless the activity is finishing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            if (!isFinishing()) {
                                String text = getString(R.string.unable_to_get_track_info);
                                Toast.makeText(Audio467689.this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
                break;
        }
    }

    /**
     * Creates the managed dialogs. Dialog 2 inflates the info layout into trackInfoView, which
     * onPrepareDialog later fills; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed, not just dismissed, so the next showDialog(3)
                        // creates a fresh one; without a running task, cancel only dismisses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * SEQUENTIAL and unknown modes show the shuffle drawable in indicatorColor; SHUFFLE keeps the
     * current drawable in primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = primaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat-one drawable for ONE_TRACK and the repeat drawable otherwise. The final
     * filter uses primaryColor for ONE_TRACK and ALL_TRACKS and indicatorColor for OFF and any
     * other mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = primaryColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
