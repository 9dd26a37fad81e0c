/*
 * Runs the audio playlist screen: it gets a playlist built from four parallel resource arrays or
 * loaded and expanded by Audio467686_PlaylistManager, lists it, and drives AudioService by command
 * intents while mirroring its state in the control bar. Playlists pass to and from the manager
 * through its static last-playlist slot, and results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop saves, unbinds and unregisters them. On connect the two playlists are
 * reconciled to one shared object when they match, and CacheSyncTask aligns cache records with
 * disk and playback.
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
 * Acts as click listener for the transport buttons and as both row-click and context-menu listener
 * for PlaylistAdapter. refreshList passes this same instance for all three roles when it creates
 * the adapter.
 */
public class Audio467686 extends MivorioActivity
                                               implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Fallback text for buildNowPlayingText when a track is null or has neither a title nor a uri.
     * It is then wrapped by listening_to like any other text.
     */
    private static final String NOW_PLAYING_TEXT = "";

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the parent activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The running metadata lookup started for dialog 3 (stream, asset or file task). It is set
     * when a lookup starts, cleared when its result arrives or the progress dialog is cancelled,
     * and cancelled in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * These flags gate both the entries added in onCreateContextMenu and the handling in
     * onContextItemSelected, so clearing one hides the entry and also ignores a stale selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether share is pinned to the action bar or removed from the
     * menu.
     */
    private boolean shareInOptionsMenu = true;
    /**
     * Blink phase: the next tick shows the time label when true and hides it when false, then the
     * flag flips.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. The metadata
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Inflated content of dialog 2. It is kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation, reapplied after layout,
     * and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These texts are what dialog 2 shows, and each empty or null one hides its section. All are
     * saved in the instance state so a recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up. It is saved as GettingTrackInfo so a
     * recreated activity knows a lookup was underway.
     */
    AudioItem pendingItem;
    /**
     * Written by the stream task's error callback and read by hasNewHtml; volatile makes the
     * latest write visible to the reading thread.
     */
    volatile String lastBadHtml;
    /**
     * A sound request (type 1 to 3 and row index) held across permission prompts and the system
     * settings screen. -1 in either field means nothing is pending, and each outcome resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrack = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing. It is compared with
     * no_track to decide whether a real title is showing, and saved as StatusText.
     */
    private String statusText;
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh entry. It is set only for expandable playlists
     * and restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Asks for the first track to play once both playlist and service exist. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then, and the flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is meant to be visible. Its OK button or cancel clears it, and it is
     * saved so the dialog is prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not resolved yet.
     */
    int appNameId = -1;

    /**
     * The list this screen shows. When the bound service holds the same playlist, this field is
     * replaced by the service's instance, so index and state changes show in both places.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Started each time the cache service connects, cancelled and dropped in onStop.
     */
    private Audio467686.CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single reused toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * activeColor tints enabled controls and the shuffle or repeat icon when its mode is on;
     * inactiveColor tints those icons when the mode is off. applyThemeColors replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Set from the binder on connect and cleared in onDestroy. Most uses check for null because
     * commands may come before the connection.
     */
    private AudioService service;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between connect and onStop or disconnect. serviceBinding marks a
     * bindService call whose connection has not ended yet, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return in onStart and again on connect; onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheBound;

    /**
     * Row index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
     * whichever of onServiceConnected or refreshList first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, starts the blink if the
     * service is paused on this playlist, reconciles the playlists and runs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to this app's ServiceBinder, whose serviceReference yields the
            // service instance.
            Audio467686.this.service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio467686.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service held at connect time.
            Audio467686.this.updatePlayback();
            if(Audio467686.this.service != null && Audio467686.this.serviceHasThisPlaylist() && Audio467686.this.service.getState() == AudioService.PlaybackState.Paused) {
                Audio467686.this.startTitleBlink();
            }

            // Three cases follow. If the service holds the same playlist, its instance is adopted.
            // If it holds none or an empty one, ours is pushed. If it holds another non-empty
            // playlist, that one is left untouched.
            if(Audio467686.this.playlist != null && Audio467686.this.service != null) {
                Playlist servicePlaylist = Audio467686.this.service.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later index changes by the service are
                    // seen here without copying. The adapter is pointed at it too, so rows show
                    // the same state.
                    if(Audio467686.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio467686.this.playlist = servicePlaylist;
                        // Resume position 0 and auto resume off, so the service does not jump back
                        // to an older saved spot when next told to play.
                        Audio467686.this.service.resumePosition = 0;
                        Audio467686.this.service.setAutoResume(false);
                        PlaylistAdapter rowAdapter = (PlaylistAdapter) Audio467686.this.recyclerView.getAdapter();
                        if(rowAdapter != null) {
                            rowAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio467686.this.service.setPlaylist(Audio467686.this.playlist);
                    Audio467686.this.service.resumePosition = 0;
                    Audio467686.this.service.setAutoResume(false);
                }

                // A track requested by the launch intent wins over a pending auto play, and both
                // flags are cleared once acted on. While the playlist is still null nothing
                // happens here; refreshList acts on the request once the playlist arrives.
                if(Audio467686.this.autoPlayTrack >= 0) {
                    Audio467686.this.playTrack(Audio467686.this.autoPlayTrack);
                    Audio467686.this.autoPlayTrack = -1;
                    Audio467686.this.autoPlayPending = false;
                } else if(Audio467686.this.autoPlayPending) {
                    Audio467686.this.playTrack(0);
                    Audio467686.this.autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are read from preferences, so they are right even while the
            // playlist is still null.
            Audio467686.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; service keeps its last reference until onDestroy.
            Audio467686.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects the cache files and launches
     * CacheSyncTask to bring cache records in line with disk and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio467686.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio467686.this.cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, before any sync reads the records.
            Audio467686.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio467686.this.cacheService.mergeCacheFile("Audio467686_cache.dat");
            // A new task per connection. activity must be set before execute because
            // doInBackground reads it on the worker thread.
            Audio467686.this.cacheTask = new CacheSyncTask();
            Audio467686.this.cacheTask.activity = Audio467686.this;
            Audio467686.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio467686.this.cacheBound = false;
            // The loader is dropped together with the binding.
            Audio467686.this.trackInfoLoader = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio467686.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while
                // blinking. The flag flips after each tick.
                if(Audio467686.this.titleVisible) {
                    Audio467686.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio467686.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio467686.this.titleVisible = !Audio467686.this.titleVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label once per second. It reposts itself only while the
     * service reports playing, so after a pause or stop the loop ends at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio467686.this.service != null) {
                if(Audio467686.this.seekBar != null) {
                    // Position comes from the service on each tick, in the same unit as the
                    // duration set as the bar's max.
                    int currentPos = Audio467686.this.service.getPosition();
                    if(currentPos != -1) {
                        Audio467686.this.seekBar.setProgress(currentPos);
                        Audio467686.this.setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        // -1 is the service's no-position value. The bar receives it unchanged
                        // while the label shows 0:00.
                        Audio467686.this.seekBar.setProgress(currentPos);
                        Audio467686.this.setCurrentTime("0:00");
                    }

                    // Rescheduled on the seek bar, so the loop runs on the UI thread.
                    if(Audio467686.this.service.isPlaying()) {
                        Audio467686.this.seekBar.postDelayed(Audio467686.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called from the stream callback and from the asset-open failure path. It ends the lookup and
     * swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Cleared at once, so a cancel that arrives before the posted runnable runs finds no task
        // to cancel.
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // Posting moves the dialog work onto the main thread, after the current callback
            // returns.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed, not just dismissed, so the next lookup creates
                    // it fresh and onPrepareDialog runs again.
                    Audio467686.this.removeDialog(3);
                    Audio467686.this.setTrackInfo(item, result);
                    Audio467686.this.trackInfoScrollY = 0;
                    Audio467686.this.showingTrackInfo = true;
                    Audio467686.this.showDialog(2);
                    Audio467686.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog 2 texts for a stream. With real stream info the title gets the current song
     * after a blank line, and the extra section lists status, listeners, peak, maximum and
     * bitrate, one per line. Otherwise only title and description are set.
     */
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity; like null, it stands for no stream data.
        if(result != null && result != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Radio and song title News give Radio, an empty line, then News.
            // An empty song title leaves just Radio.
            this.trackInfoTitle = result.getSongTitle().length() > 0?item.title + separator + separator + result.getSongTitle():item.title;
            // status 0 reads as offline and any other value as online. The listener line takes the
            // current and unique counts as its two format arguments.
            shoutcastText = this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + separator + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + separator + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + separator + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + separator + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null url or one equal to lastBadHtml. onPrepareDialog then shows the dialog with
     * empty stream info instead of starting another fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache gives for it.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        // Read once into a local, because onStop can clear cacheService while CacheSyncTask runs
        // this check on a worker thread.
        AudioCacheService cache = this.cacheService;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getItemPath(fileName)).exists();
    }

    /**
     * When enabled, share is shown as an action always; otherwise it is removed. Refresh is kept
     * only for expandable playlists, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareInOptionsMenu) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can reach the
        // item later. When refresh is removed the field is set to null, and a later start request
        // is only remembered.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressRunning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch(this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            // Scroll is saved first because expanding replaces the list, and refreshList later
            // restores the saved position.
            case R.id.refresh:
                this.saveScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle cases leave result false, so after the mode change the item is also
            // offered to super.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; otherwise the item falls
                // through to super.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Stop is sent as a command intent to the service class rather than as a direct call.
            case R.id.stop:
                if(this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }

                result = true;
                break;
            // Share text comes, in this order, from the service's now playing text plus the uri of
            // a remote track, from the playlist's current item, or from the app name.
            case R.id.share:
                String textToPost = "";
                if(this.service != null && this.service.hasTrack()) {
                    String nowPlaying = this.service.getNowPlayingText();
                    // Text equal to no_track is a placeholder, not a title, so it is not shared.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        textToPost = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.service.getCurrentItem();
                    // Example: now playing Song on a remote item with uri U gives
                    // listening_to(Song), a space, then U.
                    if(currentItem != null && currentItem.isRemote()) {
                        if(textToPost.length() > 0) {
                            textToPost = textToPost + " ";
                        }

                        textToPost = textToPost + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToPost = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Empty text at this point means neither source had anything, so the app name is
                // shared.
                if(textToPost.length() == 0) {
                    textToPost = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                }

                // Plain-text ACTION_SEND with the text as EXTRA_TEXT, started directly without a
                // chooser.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToPost);
                this.startActivity(shareIntent);
                result = true;
                break;
            // Shows a fixed notice; no scrolling happens here.
            case R.id.goto_current_track:
                Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                noTrackToast.show();
                result = true;
                break;
            default:
                break;
        }

        // Unhandled items and the shuffle cases reach the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text for one track, wrapped in listening_to. Example: title T, artist A, no
     * album and year Y give T (A, Y), and a remote track then gets a space and its uri. A track
     * with no title uses its uri, and a null track uses NOW_PLAYING_TEXT.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if(track != null) {
            String title = track.title;
            if(title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. Commas go only
                // between parts that are present, so album B and year Y alone give T (B, Y).
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                nowPlayingText = title;
                // Remote tracks get their uri appended, so the share carries the track's location.
                if(track.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    nowPlayingText = title + track.uri;
                }
            } else {
                // Untitled track: the uri is used when it is non-empty.
                nowPlayingText = NOW_PLAYING_TEXT;
                String fileName = track.uri;
                if(fileName != null && fileName.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        } else {
            nowPlayingText = NOW_PLAYING_TEXT;
        }

        // Every path goes through listening_to, the empty fallback included.
        nowPlayingText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
        return nowPlayingText;
    }

    /**
     * Asks the manager service to write the playlist to this screen's json file. The playlist
     * object is handed over through the manager's static last-playlist slot, and the intent
     * carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.action.SAVE", null, this, Audio467686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467686_playlist.json");
        // Set before startService, so the slot holds this playlist when the service handles the
        // SAVE intent.
        Audio467686_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the json file. maxAge is in milliseconds and is passed through for
     * the manager to judge the file. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.action.LOAD", null, this, Audio467686_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467686_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the four parallel resource arrays and save it
     * afterwards. The skeleton placed in the last-playlist slot carries the key, the current modes
     * and the owner class, which the manager combines with the arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio467686_PlaylistManager.class);
        // Key and owner match onCreate's resource path, so both routes yield playlists with the
        // same identity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio467686/playlist_63";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio467686_PlaylistManager.setLastPlaylist(builder.build());
        // Files, titles, descriptions and types are passed as array resource ids; entries at the
        // same index describe one track.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467686_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467686_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467686_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467686_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467686_playlist.json");
        // Saving after expanding lets a later start load the file instead of expanding again.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
        this.startRefreshAnimation();
    }

    /**
     * Selects a row and tells the service to play it. The item is looked up through the adapter,
     * and nothing is sent unless both the item and the service exist.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView is used without a null check, so this must not run before onCreate has set
        // it.
        PlaylistAdapter rowAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(rowAdapter != null) {
            item = (AudioItem)rowAdapter.getItem(index);
        }

        if(item != null && this.service != null) {
            // The service gets this playlist each time, so a tap on this screen takes over
            // playback from any other playlist.
            this.service.setPlaylist(this.playlist);
            this.service.resumePosition = 0;
            this.service.setAutoResume(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view makes updatePlayback take the service's now playing text as
            // the title.
            this.trackTitleView = null;
            // If not yet bound, the play intent also serves as the bind intent, and the connection
            // callback refreshes the controls.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayback();
            }

        }
    }

    /**
     * Scrolls to the first row saved by saveScroll, or to row 0, using the activity's own
     * preferences file.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }

    }

    private void saveScroll() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, for example when one row is taller than the list,
            // so 0 is stored instead.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if(prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        // Player state and current track are stored with the scroll position when
                        // a playlist exists.
                        prefsEdit.putString("playerState", this.playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously; callers run it on the main thread from onPause
                    // and before a refresh.
                    prefsEdit.commit();
                }
            }
        }

    }

    /**
     * Shows the current playlist in the list, then acts on a pending auto-play request if the
     * service is connected.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as click, row and
                // context-menu listener. Later calls only swap the playlist, so the adapter object
                // stays the same.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio467686));
            } else {
                PlaylistAdapter rowAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(rowAdapter != null) {
                    rowAdapter.setPlaylist(this.playlist);
                }
            }

            // Scroll is restored after the data is set, so the saved row exists to scroll to.
            this.restoreScroll();
            // The requested track, or the first track on auto play, starts only when the
            // service is stopped or is paused on another playlist. A track of this playlist that
            // is playing or paused is never interrupted, and neither is another playlist that is
            // playing. The request is cleared either way.
            if(this.playlist != null && this.service != null) {
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // playlist, track 3 starts. If the service is paused on this playlist, it stays
                // paused and the request is dropped.
                boolean servicePlaylistIsOurs;
                if(this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.service.getPlaylist();
                    servicePlaylistIsOurs = this.playlist.isSamePlaylist(servicePlaylist);
                    if(this.service.isStopped() || this.service.isPaused() && !servicePlaylistIsOurs) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    Playlist servicePlaylist = this.service.getPlaylist();
                    servicePlaylistIsOurs = this.playlist.isSamePlaylist(servicePlaylist);
                    if(this.service.isStopped() || this.service.isPaused() && !servicePlaylistIsOurs) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Syncs the control bar with the service. With this playlist in the service it enables
     * seeking, shows duration, position and title, and starts the per-second updater if playing.
     * Otherwise it resets everything to 0:00 and no_track.
     */
    private void updatePlayback() {
        // Looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.service != null && this.serviceHasThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.service.hasTrack()) {
                    // Max is the duration, so seek bar progress and service positions use the same
                    // unit.
                    this.seekBar.setMax(this.service.getDuration());
                    // The title is replaced only when it may be stale: no cached view, no text
                    // yet, or the no_track placeholder.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }

                    int currentPos = this.service.getPosition();
                    String currentTimeText;
                    // -1 from the service means no position yet, so the bar and label show zero.
                    if(currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        currentTimeText = TimeFormatter.format(currentPos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTime(currentTimeText);
                    int totalPos = this.service.getDuration();
                    String totalTimeText;
                    if(totalPos != -1) {
                        totalTimeText = TimeFormatter.format(totalPos);
                    } else {
                        totalTimeText = "0:00";
                    }

                    this.setTotalTime(totalTimeText);
                    // Starts the progress loop when playing; progressUpdater keeps it going until
                    // playback stops.
                    if(this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is in the service, but the time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if(fromUser && Audio467686.this.service != null) {
                            if(Audio467686.this.serviceHasThisPlaylist()) {
                                Audio467686.this.service.seekTo(progressValue);
                            }

                            Audio467686.this.setCurrentTime(TimeFormatter.format(progressValue));
                        }

                    }
                });
                this.updatePlaybackButtons(this.service.isPlaying());
            } else {
                // With another playlist or none in the service, the bar is disabled so drags
                // cannot seek a track from another list, and the rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlaybackButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter rowAdapter = this.recyclerView.getAdapter();
                if(rowAdapter != null) {
                    rowAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Play and pause share one slot: one is visible and the other gone. isPlaying counts
     * only while this activity's playlist is in the service.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        // The incoming flag is ANDed with the playlist check, so callers may pass the raw service
        // state.
        boolean playing = isPlaying && this.serviceHasThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when either the service or the playlist is missing; otherwise the result of
     * isSamePlaylist.
     */
    private boolean serviceHasThisPlaylist() {
        return this.service != null && this.playlist != null?this.playlist.isSamePlaylist(this.service.getPlaylist()):false;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressRunning so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean refreshNeeded = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshNeeded = false;
        }

        // progressRunning ends up true only when the request had to be deferred.
        this.progressRunning = refreshNeeded;
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * Sets the title text and finds the view lazily. statusText is updated even when the view
     * cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The blinker's runnable toggles currentTimeView, so blinking affects the time label, not the
     * title.
     */
    private void startTitleBlink() {
        if(this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Leaves the label visible once blinking stops, whatever phase the blink was in.
     */
    private void stopTitleBlink() {
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Zeroes the bar and the time label and leaves the total time as it was.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Both icons follow getShuffleMode and getRepeatMode, which read preferences first.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * The view is looked up lazily and cached; the text is dropped if the layout has no such view.
     */
    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTime(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as command intents.
     * Previous and next go through the service only when it plays this playlist; otherwise they
     * just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.service != null) {
                    // Play hands this playlist to the service first, so the track index below
                    // refers to it.
                    this.service.setPlaylist(this.playlist);
                    this.service.resumePosition = 0;
                    Intent playServiceIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    // Index 0 is used only when there is no playlist; with one, its current index
                    // is sent as is.
                    int trackToPlay = 0;
                    if(this.playlist != null) {
                        trackToPlay = this.playlist.getCurrentIndex();
                    }

                    playServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackToPlay);
                    playServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    this.startService(playServiceIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.service != null) {
                    // Commands need a connected service because the action strings come from it.
                    Intent pauseServiceIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                    this.startService(pauseServiceIntent);
                }
            } else if(id == R.id.stop) {
                if(this.service != null) {
                    Intent stopServiceIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                    this.startService(stopServiceIntent);
                }
            } else if(id == R.id.prev) {
                // Goes through the service only when it holds this playlist, so another playlist's
                // track is not stepped from here.
                if(this.serviceHasThisPlaylist()) {
                    Intent backServiceIntent = new Intent(this.service.getPreviousAction(), null, this, this.service.getClass());
                    this.startService(backServiceIntent);
                } else if(this.playlist != null) {
                    // Without the service on this playlist, only the selection moves and the rows
                    // are redrawn; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter rowAdapter = this.recyclerView.getAdapter();
                    if(rowAdapter != null) {
                        rowAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.serviceHasThisPlaylist()) {
                    Intent fwdServiceIntent = new Intent(this.service.getNextAction(), null, this, this.service.getClass());
                    this.startService(fwdServiceIntent);
                } else if(this.playlist != null) {
                    // MANUAL marks a step made by the user, as opposed to an automatic advance at
                    // the end of a track.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rowAdapter = this.recyclerView.getAdapter();
                    if(rowAdapter != null) {
                        rowAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Tapping toggles between the two shuffle modes and toasts the new state.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatType = this.getRepeatMode();
                switch(repeatType) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no color for that slot. Without a background the bar keeps its layout color, and a
     * missing foreground is resolved from the theme by applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(fgColor);
    }

    /**
     * Tints the controls. Play, pause, previous, next and the time and title texts get
     * activeColor; shuffle and repeat get inactiveColor, the theme's secondary color derived from
     * the active one.
     */
    private void applyThemeColors(int fgColor) {
        // With no color given and no toolbar theme, activeColor keeps its earlier value.
        if(fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = fgColor;
            }
        } else {
            this.activeColor = fgColor;
        }

        // inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
        // resolves.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start inactive here; updateShuffleIcon and updateRepeatIcon recolor them by
        // mode.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The string names the style passed to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio467686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen: inflates the control bar, wires listeners, restores dialog and refresh
     * state and reads the auto-play request. It then either starts loading an expandable playlist
     * or builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the local receivers in onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio467686_activity_title);
        // The control bar starts as a ViewStub and is inflated here; the findViewById calls that
        // follow rely on it being inflated.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout file. If
            // inflation yields nothing, the stub is hidden.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated; a missing button is skipped.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.next);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when the adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo;
        // Restores what onSaveInstanceState wrote; the keys here must match that method exactly.
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            // The key is spelled LastBad7Html here and in onSaveInstanceState, so both must change
            // together.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight also counts as showing info when the load age is chosen below.
            if(this.pendingItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto play of the first track is off by default, so only an explicit track request plays.
        this.autoPlayPending = false;
        // If the manager is already loading, for example across a rotation, no new request is
        // made. The result reaches PlaylistManagerReceiver once onStart registers it.
        if(!Audio467686_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the type and file arrays. Expandable playlists go
            // through the manager; others are built here synchronously.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467686_track_types, R.array.Audio467686_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Normal starts accept a saved file up to 86,400,000 ms (24 hours) old. While the
                // info dialog is up or being fetched, 0 is passed.
                if(!this.showingTrackInfo && !showingInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Same key as expandPlaylist, so this playlist and a later expanded one are
                // recognised as the same.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio467686/playlist_63";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio467686_track_files, R.array.Audio467686_track_titles, R.array.Audio467686_track_descriptions, R.array.Audio467686_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // refreshList runs right after building, so rows appear without waiting for a
                // broadcast.
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // Without saved state the flags are recomputed; with it they were restored above.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467686_track_types, R.array.Audio467686_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expansion is in progress, the spinner is requested again so it is visible once
            // the menu exists.
            if(Audio467686_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Rotation at creation time is stored for later comparison.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the colors from the theme until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the dialog and title state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is in progress, so its absence on restore means none was.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is saved only while the dialog's view exists. Otherwise no offset
        // is saved, and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Remembers a pending or running spinner so it can be restarted after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the scroll position, player state and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScroll();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * serviceBinding blocks a second bindService while the first connect is outstanding.
     * BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a preference change made elsewhere is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if(!this.cacheBound) {
            // cacheBound records whether binding started; if bindService returns false, a later
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Registered once per start; the null check pairs with onStop, which unregisters the
        // receiver and clears the field.
        if(this.serviceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new Audio467686.AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService are delivered here.
        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio467686.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Load, save and expand results from the manager, plus its errors, are delivered here.
        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio467686.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs at the end, so the control bar shows the current state even before the service
        // connects.
        this.updatePlayback();
    }

    /**
     * retainingConfig marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED triggers a new expansion, and SAVED a load of a file up to
     * one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            // Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio467686_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Tears down in reverse of onStart: it saves if needed, stops the sync task, unbinds both
     * services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save already in progress is not started twice.
        if(this.playlistExpandable) {
            boolean alreadySaved = Audio467686_PlaylistManager.isSaving(this);
            if(!alreadySaved) {
                this.savePlaylist();
            }
        }

        // cancel(true) lets the loop see isCancelled and stop between items, and onPostExecute
        // then skips redrawing.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // cacheService is cleared so nothing uses a service this activity is no longer bound to.
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if(this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again the next time they are needed.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner; onCreate or onRestart requests it again if work is still running.
        this.stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A metadata lookup still running is cancelled and dropped before the activity ends.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.service = null;
        // The blinker is stopped so it no longer touches the time label.
        if(this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity-private file used for
     * scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies a shuffle mode to both this playlist and the service's, then updates the icon,
     * stores the mode and toasts msg if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if it does not already have this playlist's
            // order, so when both fields hold one object it is not shuffled twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // Stored as the enum name; loadShuffleMode reads it back with valueOf.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes text.
        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * SEQUENTIAL shows the shuffle drawable tinted inactive; SHUFFLE keeps the current drawable
     * tinted active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int newColor;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = this.activeColor;
                    break;
                // Any other mode is drawn like SEQUENTIAL and returns early.
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service is told first, then this playlist, then the icon and preferences, then the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.service != null) {
            this.service.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * OFF shows the repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable tinted
     * active, and ALL_TRACKS the repeat drawable tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            int newColor;
            switch(mode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Returns the stored mode, or OFF when none is stored; it is null only if getPrefs returns
     * null. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Preferences win. The playlist, then the service, then OFF are used only when loadRepeatMode
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.service != null) {
                mode = this.service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.service != null) {
                mode = this.service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while that info
     * is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            // The view is kept in trackInfoView, and onPrepareDialog fills it each time the dialog
            // is shown.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio467686.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio467686.this.showingTrackInfo = false;
                }
            }).create();
            break;
        // The fetch itself starts in onPrepareDialog; the cancel listener below acts only if a
        // task is running.
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Back cancels the running lookup and removes the dialog, so a later lookup builds it
            // anew.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio467686.this.metadataTask != null) {
                        Audio467686.this.metadataTask.cancel(true);
                        Audio467686.this.metadataTask = null;
                        Audio467686.this.pendingItem = null;
                        Audio467686.this.removeDialog(3);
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
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider line and text) shows only when its field is non-empty;
        // otherwise it is set to GONE and takes no space. An empty title falls back to
        // track_has_no_title.
        if(id == 2) {
            // Sections are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // what it last showed.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied by a post so it runs after the text
                        // is laid out; an earlier scroll would be limited by the old content
                        // height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio467686.this.trackInfoScrollY);
                                }
                            });
                        }

                        // Returns from the description branch, as each other path for dialog 2
                        // does.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            // Lookup plan: live streams fetch stream info unless their url failed before, and
            // assets and other files read their tags. With no item the dialog is removed.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams get server statistics, not file tags.
                if(item.type.isLiveStream()) {
                    // A stream whose status page failed before skips the fetch.
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                Audio467686.this.showTrackInfo(item, result);
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastBadHtml, so hasNewHtml skips that stream next time.
                            @Override
                            public void onError(String html, int code) {
                                if(code == -1 || code == -3) {
                                    Audio467686.this.lastBadHtml = html;
                                }
                            }
                        };
                        // The task is kept in metadataTask so cancelling dialog 3, or onDestroy,
                        // can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A url known to fail skips the network, and the dialog shows only title and
                    // description.
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Kept until the tag callback clears it.
                this.pendingItem = item;
                // Fills dialog 2 as showTrackInfo does, with the file's tags as artist, album and
                // year; a file without tags (null) leaves them empty.
                TrackInfoCallback trackListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        Audio467686.this.metadataTask = null;
                        Audio467686.this.pendingItem = null;
                        Audio467686.this.removeDialog(3);
                        Audio467686.this.trackInfoTitle = item.title;
                        Audio467686.this.trackInfoArtist = result != null ? result.artist : "";
                        Audio467686.this.trackInfoAlbum = result != null ? result.album : "";
                        Audio467686.this.trackInfoYear = result != null ? result.year : "";
                        Audio467686.this.trackInfoShoutcast = "";
                        Audio467686.this.trackInfoDescription = item.description;
                        Audio467686.this.trackInfoScrollY = 0;
                        Audio467686.this.showingTrackInfo = true;
                        Audio467686.this.showDialog(2);
                    }
                };
                // Assets are opened as file descriptors from the app's assets; other items pass
                // their uri to FileInfoTask.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    this.metadataTask = assetTask;
                    try {
                        String filePath = item.uri;
                        String assetFolder = this.playlist.folder;
                        // Asset paths are relative to playlist.folder when it is set; folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3". This needs playlist to be
                        // non-null here.
                        String assetFileName = assetFolder != null && !"".equals(assetFolder)?assetFolder + "/" + filePath:filePath;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio467686.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // Local file: FileInfoTask reads the tags from the uri and reports through
                // trackListener.
                FileInfoTask loadTask = new FileInfoTask(trackListener);
                this.metadataTask = loadTask;
                loadTask.execute(new String[]{item.uri});
                return;
            }

            // No item: the removal is posted, so it runs after this prepare call has returned.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio467686.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs external storage in the mounted state.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are accepted. Code 3 and
     * anything else throw, so callers translate the alarm menu code 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * One Toast is reused, so quick successive messages update a single toast. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for ringtones. Only then is SetRingtoneService started with the
     * item, asset folder and type. Every failure ends in a long toast.
     */
    private void setSoundFromItem(int trackIndex, int type) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony; notification and alarm sounds are allowed without
                    // it.
                    if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type go to the
                    // service. Its results come back as RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the return from the write-settings screen opened with request 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Granted: the stored request goes on to the storage permission step.
                if(this.pendingSoundType != -1 && this.pendingTrack != -1) {
                    this.setSoundWithPermission(this.pendingSoundType, this.pendingTrack);
                }
            } else {
                // Still not granted: the request is dropped.
                this.pendingSoundType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound. With storage permission held it sets the sound at once.
     * Otherwise it asks, showing a rationale dialog first when Android suggests one, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int type, final int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio467686.this.pendingSoundType = -1;
                                Audio467686.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type itself is the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio467686.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio467686.this.pendingSoundType);
                                return;
                            default:
                                Audio467686.this.pendingSoundType = -1;
                                Audio467686.this.pendingTrack = -1;
                        }
                    }
                };
                // Dismissing the rationale without a button also drops the request.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), callback, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio467686.this.pendingSoundType = -1;
                        Audio467686.this.pendingTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly, again with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu type 3 becomes TYPE_ALARM here because getSoundTypeName rejects 3.
            switch(type) {
                case 1:
                    this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the attempt, whatever its outcome.
            this.pendingSoundType = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * First stage on API 23 and later when writing settings is not allowed: it explains, then
     * opens the system screen for this package. onActivityResult picks up the stored request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrack = trackIndex;
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user lets this package change system
                        // settings.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        Audio467686.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio467686.this.pendingSoundType = -1;
                        Audio467686.this.pendingTrack = -1;
                        return;
                    default:
                        Audio467686.this.pendingSoundType = -1;
                        Audio467686.this.pendingTrack = -1;
                }
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), callback, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio467686.this.pendingSoundType = -1;
                Audio467686.this.pendingTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length check. Codes 1
     * to 3 are sound types, with 3 mapped to TYPE_ALARM. The
     * pending pair is cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrack, set by setSoundWithPermission, names the row; the request code
                    // names the sound.
                    this.setSoundFromItem(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingSoundType = -1;
        this.pendingTrack = -1;
    }

    /**
     * A row tap plays that row; a negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, so onContextItemSelected can recover both. Example: row 4's notification entry has
     * group 2 and id 4.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches context menu choices by group id, reading the item id as the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 is not a row position, so such items go to super.
        if(id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is remembered and dialog 3 is shown, and onPrepareDialog then
        // starts the lookup.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem rowItem = this.playlist.getItem(id);
                if(rowItem != null) {
                    // onPrepareDialog for dialog 3 reads pendingItem, so it must be set before
                    // showDialog.
                    this.pendingItem = rowItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        AudioItem rowItem;
        Intent localIntent;
        // Groups 1 to 3 set a sound. Without the right to write settings, the settings screen is
        // asked for first; otherwise the storage permission step runs.
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(1, id);
                    } else {
                        this.requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(2, id);
                    } else {
                        this.requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(3, id);
                    } else {
                        this.requestSettingsPermission(3, id);
                    }
                }
                break;
            // Share builds the same kind of text as sharing the current track, but for the chosen
            // row.
            case 4:
                if(this.shareAllowed) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        rowItem = this.playlist.getItem(id);
                        if(rowItem != null) {
                            String textToShare = this.buildNowPlayingText(rowItem);
                            // The fallback covers empty text from buildNowPlayingText.
                            if(textToShare.length() == 0) {
                                textToShare = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Downloads the track into the cache and has it played when done, through a
            // PendingIntent. Both PendingIntents get fresh request codes from RequestCodes, because
            // PendingIntents with equal intents and the same code are shared and their extras are
            // not replaced. The extra load intent points at this playlist's json file.
            case 11:
                if(this.playlist != null) {
                    rowItem = this.playlist.getItem(id);
                    // Only downloadable, non-live items can be cached.
                    if(rowItem != null && rowItem.isDownloadable() && !rowItem.type.isLiveStream()) {
                        boolean success = false;
                        // requestId is taken before the intents are built; a second code is drawn
                        // for the load intent below.
                        int requestId = RequestCodes.next();
                        Playlist localPlaylist = this.playlist;
                        String trackTitle = rowItem.title;
                        localIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        localIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", id);
                        localIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if(localPlaylist != null) {
                            localIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        localIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467686_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            localIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio467686_PlaylistManager.buildLoadIntent(this, "Audio467686_playlist.json");
                        localIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, localIntent, 0);
                        if(playIntent != null) {
                            success = true;
                            // With the cache service bound, download is called directly. Otherwise
                            // the cache service is started with a DOWNLOAD intent carrying the
                            // same uri and play intent.
                            if(this.cacheService != null) {
                                this.cacheService.download(rowItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheStartIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", rowItem.uri);
                                cacheStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                cacheStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(cacheStartIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        if(success) {
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Downloads to the cache without playing afterwards.
            case 12:
                if(this.playlist != null) {
                    rowItem = this.playlist.getItem(id);
                    if(rowItem != null && rowItem.isDownloadable() && !rowItem.type.isLiveStream()) {
                        // With the cache service bound this is a direct call; otherwise a DOWNLOAD
                        // intent is sent with AUTOPLAY false.
                        if(this.cacheService != null) {
                            this.cacheService.downloadFile(rowItem.uri);
                        } else {
                            localIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", rowItem.uri);
                            localIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            this.startService(localIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    rowItem = this.playlist.getItem(id);
                    if(rowItem != null) {
                        this.cacheService.cancelDownload(rowItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                this.playTrack(id);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row that is current in the service's copy of this playlist.
            case 16:
                if(this.service != null && this.playlist != null) {
                    // isCurrentIndex checks the row against this playlist's selection, which
                    // matches the service's when the two share one object.
                    if(this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.service.resumePosition = 0;
                        this.service.setAutoResume(false);
                        localIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                        this.startService(localIntent);
                    }
                }
                break;
            case 17:
                if(this.service != null && this.playlist != null) {
                    if(this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.service.resumePosition = 0;
                        this.service.setAutoResume(false);
                        localIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                        this.startService(localIntent);
                    }
                }
                break;
            // Restart from the beginning: for the playing row the service seeks to 0. Whenever a
            // cache service is bound, the stored progress for the row's uri is also set to 0.
            case 18:
                if(this.service != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.service.resumePosition = 0;
                        this.service.setAutoResume(false);
                        this.service.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(id), 0);
                        }

                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(id), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter rowAdapter = this.recyclerView.getAdapter();
                        if(rowAdapter != null) {
                            rowAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, either directly or by a DELETE intent to the cache
            // service.
            case 19:
                if(this.playlist != null) {
                    rowItem = this.playlist.getItem(id);
                    if(rowItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCached(rowItem.uri);
                        } else {
                            localIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", rowItem.uri);
                            this.startService(localIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to super; each handled group returns true even when no action ran.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Prepares a newly loaded playlist before handing it to the service. When the service holds an
     * earlier version of the same playlist, the service's current track is found and selected in
     * the new list, and the service's player state is copied.
     */
    private void mergePlaylistStates(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if(this.service != null && newPlaylist != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // Index mapping is skipped when the service's playlist already equals
                // this.playlist. Callers set this.playlist to the new list before calling.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist in the service is left alone, and the new one is not
                    // pushed.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted when the item there matches the service's
                    // current item; otherwise the item is searched for.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if(currentItem != null) {
                            // Searches by item first, then by uri alone. Example: the playing item
                            // was at index 2 in the old list and sits at 5 in the new one, so 5 is
                            // selected.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A not-found index (-1) leaves the new playlist's own selection.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // State is copied even when the lists are equal, so rows show the service's state.
                newPlaylist.playerState = this.service.getState();
            }

            // Also reached when the service had no playlist; the new one is then simply handed
            // over.
            this.service.setPlaylist(newPlaylist);
            this.service.resumePosition = 0;
        }
    }

    /**
     * Brings the cache records of this playlist's items in line with files on disk and with
     * playback. It runs on a worker thread, reads the activity's fields directly and returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio467686 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dataSetChanged = false;
            AudioCacheService cache = this.activity.cacheService;
            if(currentPlaylist != null && cache != null) {
                // The cache settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, playback state is folded in as well; without one, only the file
                // checks in the else branch run.
                if(this.activity.service != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.service.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used, so the rows are
                    // compared with an empty item instead of a playing track.
                    AudioItem nowPlaying = playingThisPlaylist?this.activity.service.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for(int counter = 0; counter < count && !this.isCancelled(); counter++) {
                        AudioItem item = this.activity.playlist.getItem(counter);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if(cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A record marked cached is reset when caching is off or
                                // its file is gone. A DOWNLOADED record not yet marked cached
                                // becomes cached if its file exists, otherwise NONE.
                                if(cacheItem.pinned) {
                                    if(!(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live are started. Otherwise PLAYING or STREAMING records of
                                // items that are not now playing are marked STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isNowPlaying)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // The now playing item's record follows the service: STREAMING or
                            // PLAYING while playing and PAUSED while paused. In any other state it
                            // is left unchanged.
                            if(playingThisPlaylist && isNowPlaying) {
                                CacheItem.CacheState newState;
                                if(this.activity.service.isPlaying()) {
                                    if(this.activity.service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the record stays as the checks
                                    // above left it.
                                    if(!this.activity.service.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cache.setItemStatus(uri, newState);
                                dataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk checks run. Example: a record marked cached
                    // whose file was deleted is unmarked, and an unmarked DOWNLOADED record whose
                    // file is present is marked cached.
                    int count = this.activity.playlist.size();
                    for(int counter = 0; counter < count && !this.isCancelled(); counter++) {
                        AudioItem item = this.activity.playlist.getItem(counter);
                        if(item != null) {
                            String uri = item.uri;
                            if(cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    if(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cache.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean)result;
            if(!this.isCancelled() && dataSetChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter rowAdapter = this.activity.recyclerView.getAdapter();
                if(rowAdapter != null) {
                    rowAdapter.notifyDataSetChanged();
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
     * Updates the controls from playback broadcasts, but only while the service holds this
     * playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(Audio467686.this.serviceHasThisPlaylist()) {
                RecyclerView.Adapter rowAdapter;
                if("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name for valueOf.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                    switch(newState) {
                        // Paused: the play button is shown and the time label blinks.
                        case Paused:
                            Audio467686.this.updatePlaybackButtons(false);
                            Audio467686.this.startTitleBlink();
                            break;
                        // Stopped: progress is zeroed, the play button shown, blinking ended and a
                        // real title blanked. no_track is left in place.
                        case Stopped:
                            Audio467686.this.resetProgress();
                            Audio467686.this.updatePlaybackButtons(false);
                            Audio467686.this.stopTitleBlink();
                            if(Audio467686.this.statusText != null && !Audio467686.this.statusText.equals(Audio467686.this.getString(R.string.no_track))) {
                                Audio467686.this.setTrackTitle("");
                            }
                            break;
                        // Preparing: the title is taken from the service, the pause button shown
                        // and progress reset while the track loads.
                        case Preparing:
                            if(Audio467686.this.service != null) {
                                Audio467686.this.setTrackTitle(Audio467686.this.service.getNowPlayingText());
                            }

                            Audio467686.this.updatePlaybackButtons(true);
                            Audio467686.this.stopTitleBlink();
                            if(Audio467686.this.seekBar != null) {
                                Audio467686.this.seekBar.setProgress(0);
                            }

                            Audio467686.this.setCurrentTime("0:00");
                            break;
                        // Playing: a full refresh sets duration and position and starts the
                        // progress loop.
                        case Playing:
                            Audio467686.this.updatePlayback();
                            Audio467686.this.updatePlaybackButtons(true);
                            Audio467686.this.stopTitleBlink();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the playing row's marker
                    // follows.
                    rowAdapter = Audio467686.this.recyclerView.getAdapter();
                    if(rowAdapter != null) {
                        rowAdapter.notifyDataSetChanged();
                    }
                } else {
                    String text;
                    // Position updates come as SEEK_POSITION, in the seek bar's unit.
                    if("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(intentAction)) {
                        if(Audio467686.this.seekBar != null) {
                            int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                            Audio467686.this.seekBar.setProgress(position);
                            Audio467686.this.setCurrentTime(TimeFormatter.format(position));
                        }
                    } else if("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                        text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. Real text is blanked while the service is
                        // stopped, unless no_track is showing.
                        if(text == null || text.length() == 0) {
                            text = Audio467686.this.getString(R.string.no_track);
                        } else {
                            boolean stopped = false;
                            if(Audio467686.this.service != null) {
                                stopped = Audio467686.this.service.getState() == AudioService.PlaybackState.Stopped;
                            }

                            if(stopped && Audio467686.this.statusText != null && !Audio467686.this.statusText.equals(Audio467686.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }

                        Audio467686.this.setTrackTitle(text);
                    } else if("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(intentAction)) {
                        ;
                    } else if("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(intentAction)) {
                        // An error message replaces the title; a null message changes nothing.
                        text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                        if(text != null) {
                            Audio467686.this.setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Applies manager results. For loaded and expanded playlists it overrides the modes from
     * preferences, merges with the service and shows the list. When the service held this playlist
     * or none, it hands the service the new one. Expansion results and errors also end the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean resetService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: false without a service or when the
                // service holds another playlist, true when it holds none or this one.
                resetService = true;
                if(Audio467686.this.service == null || Audio467686.this.service.getPlaylist() != null && !Audio467686.this.service.getPlaylist().isSamePlaylist(Audio467686.this.playlist)) {
                    resetService = false;
                }

                repeatMode = Audio467686.this.getRepeatMode();
                shuffleMode = Audio467686.this.getShuffleMode();
                // The manager hands the loaded playlist over through its static slot.
                loadedPlaylist = Audio467686_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    Audio467686.this.playlist = loadedPlaylist;
                    // Modes from preferences override whatever the file stored.
                    Audio467686.this.playlist.repeatMode = repeatMode;
                    Audio467686.this.playlist.shuffleMode = shuffleMode;
                    // The merge runs after this.playlist is replaced, so the service's list is
                    // compared with the new one.
                    Audio467686.this.mergePlaylistStates(Audio467686.this.playlist);
                    Audio467686.this.refreshList();
                    Audio467686.this.updateModeIcons();
                    // The loaded playlist is saved back with those modes set.
                    Audio467686.this.savePlaylist();
                    if(resetService) {
                        Audio467686.this.service.setPlaylist(Audio467686.this.playlist);
                        Audio467686.this.service.resumePosition = 0;
                    }

                    // The blink restarts if the service is paused on this playlist.
                    Audio467686.this.updatePlayback();
                    if(Audio467686.this.service != null && Audio467686.this.serviceHasThisPlaylist() && Audio467686.this.service.getState() == AudioService.PlaybackState.Paused) {
                        Audio467686.this.startTitleBlink();
                    }
                }
            } else if("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is expanded from the resource arrays, and the
                // manager saves the result.
                Audio467686.this.expandPlaylist();
            } else if("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, because the expand request already asked
                // the manager to save.
                resetService = true;
                if(Audio467686.this.service == null || Audio467686.this.service.getPlaylist() != null && !Audio467686.this.service.getPlaylist().isSamePlaylist(Audio467686.this.playlist)) {
                    resetService = false;
                }

                repeatMode = Audio467686.this.getRepeatMode();
                shuffleMode = Audio467686.this.getShuffleMode();
                loadedPlaylist = Audio467686_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    Audio467686.this.playlist = loadedPlaylist;
                    Audio467686.this.playlist.repeatMode = repeatMode;
                    Audio467686.this.playlist.shuffleMode = shuffleMode;
                    Audio467686.this.mergePlaylistStates(Audio467686.this.playlist);
                    Audio467686.this.refreshList();
                    Audio467686.this.updateModeIcons();
                    if(resetService) {
                        Audio467686.this.service.setPlaylist(Audio467686.this.playlist);
                        Audio467686.this.service.resumePosition = 0;
                    }
                }

                // The spinner ends even when no playlist came back.
                Audio467686.this.stopRefreshAnimation();
            } else if("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.mivorio.dev180329.app893586.Audio467686.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, ending the spinner. An unknown status
                // name makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio467686.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
