/*
 * Shows one fixed audio playlist in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it intents while local broadcasts from that
 * service update the seek bar, times, title and rows. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio467014_PlaylistManager, whose
 * broadcasts hand back a playlist that is merged with whatever the service is already playing. A
 * bound AudioCacheService downloads, cancels and deletes cached tracks, and PlaylistCacheTask
 * brings its entries in line with the files on disk. Row context menus set ringtones through
 * permission flows, share text or open a track info dialog. onCreate builds or requests the
 * playlist, onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so every binding and receiver lives between onStart and
 * onStop.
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows, so a row tap plays that track and a long press builds a menu whose item id
 * is the row position.
 */
public class Audio467014 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameId; share actions pass it to
     * AppInfo.getAppName to build the fallback text when a track gives no description.
     */
    int appNameId = -1;

    private static boolean trackingEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means no ringtone request is pending. The value is 1, 2 or 3 while a permission flow
     * runs, and pendingPosition then holds the playlist position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private int toolbarColor;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the value set here only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last text handed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a real title may be replaced. It is saved and restored with
     * instance state, so the title survives rotation.
     */
    private String statusText;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause, previous and next buttons and for the time and title texts. The
     * starting value only holds until applyToolbarColors runs at the end of onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Secondary colour for inactive shuffle and repeat indicators. applyToolbarColors derives it
     * from accentColor, or leaves it equal to accentColor when the theme has no toolbar theme.
     */
    private int tintColor = -536870913;

    /**
     * Inflated once when dialog 2 is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area. It is reset to 0 whenever new info is loaded and
     * restored by a posted scrollTo after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. Stream info fills only title, status
     * block and description, and file or asset info fills title, artist, album, year and
     * description. All of them are saved in instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption, and each completion path sets it back to null.
     */
    MetadataTask metadataTask;

    /**
     * Marked volatile so a value written from another thread is seen by later reads. It holds the
     * stream URI whose status page last failed with code -1 or -3, and isNewBadHtml skips a new
     * fetch for that same URI.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that needs expanding. Only then is the
     * playlist loaded, saved and re-expanded through the playlist manager service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or service connection plays track 0, but only if the
     * service is stopped or paused on a different playlist; onCreate starts it at false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once the item is found, and it is saved in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Controls whether the refresh menu item is kept. It is set when the playlist is expandable
     * and restored from instance state.
     */
    private boolean refreshNeeded;

    /**
     * These flags gate which context menu entries are added and whether the matching actions run.
     * All start as true.
     */
    private boolean shareAsAction = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced by the service's own Playlist object on connection, so both sides then share
     * shuffle order, current index and state.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use is guarded by
     * a null check, since actions can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects and again after onStop unbinds. Actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheHandle;
    /**
     * Created on every cache service connection and cancelled in onStop, so the background loop
     * stops once the activity is no longer visible.
     */
    private PlaylistCacheTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the result of bindService, so a bind that fails is tried again on the next onStart.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * True between a bindService call and its connection. It keeps onStart from issuing a second
     * bind while the first is still pending, and onStop clears it.
     */
    private boolean serviceBinding = false;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar so the
     * next start looks them up again.
     */
    private TextView trackTitleView;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Callers use it to move dialog changes off callback threads.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra. It is played once, when both
     * playlist and service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int rotationIndex = -1;

    /**
     * Builds the share sentence for one track. With a title it appends whichever of album, artist
     * and year are non-empty in parentheses, joined by ", ", then the URI for remote items.
     * Without a title it uses only the URI. The text is wrapped in the listening_to string, so the
     * result is never the bare text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            // An item with no title gets no metadata at all, even if album or artist are set; only
            // a non-empty URI is used.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useDate = date != null && date.length() > 0;
                // Worked example: title "Song", album "Best", no artist, year "1999" gives "Song
                // (Best, 1999)". With only an artist it gives "Song (Artist)". With none of the
                // three, no parentheses are added.
                if (useAlbum || useArtist || useDate) {
                    text += " (";
                    if (useAlbum) {
                        text += album;
                        if (useArtist) {
                            text += ", " + artist;
                        }
                        if (useDate) {
                            text += ", " + date;
                        }
                    } else if (useArtist) {
                        text += artist;
                        if (useDate) {
                            text += ", " + date;
                        }
                    } else if (useDate) {
                        text += date;
                    }
                    text += ")";
                }
                // Remote items get their URI after a space, so a remote "Song (Best)" becomes
                // "Song (Best) " followed by the URI.
                boolean withUri = item.isRemote();
                if (withUri) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shared entry for the three sound actions after WRITE_SETTINGS has been checked. The request
     * code (1 ringtone, 2 notification, 3 alarm) and the row position are stored first, because
     * the rationale dialog and onRequestPermissionsResult read them later instead of taking them
     * as arguments. When storage permission is already granted it acts at once and clears both
     * fields.
     */
    private void setRingtoneAfterPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user taps OK. Any other outcome clears the pending fields so a later result cannot
            // act on a stale position.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: // ok
                                // Uses the stored field rather than requestCode, which holds the
                                // same value because it was assigned just above.
                                ActivityCompat.requestPermissions(Audio467014.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or a tap outside goes through cancel rather than a button,
                // so it needs its own reset of the pending state.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), permissionListener, cancelListener);
            } else {
                // Asks directly with requestCode, and the answer arrives in
                // onRequestPermissionsResult under that same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Any code other than 1, 2 or 3 does nothing here, but the pending fields are still
            // cleared.
            switch(requestCode) {
                case 1: setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass 86400000, which is 24 hours, or
     * 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.action.LOAD", null,
                this, Audio467014_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467014_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the stream info result for a live stream and shows it. The fetch state is cleared
     * first, then the dialog work is posted through uiHandler, so this can be called from a
     * listener on any thread. Inside the runnable the progress dialog is removed before dialog 2
     * is shown, so the two are never up together.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only that shared instance or
                    // null counts as no info. Both give a title-only dialog with no status block.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // Worked example: item title "Radio" and song title "Tune" give "Radio",
                        // two line separators, then "Tune". An empty song title leaves just
                        // "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online. The block then lists online state,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        boolean online = info.status != 0;
                        StringBuilder body = new StringBuilder();
                        body.append(getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        body.append(nl);
                        body.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        body.append(nl);
                        body.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        body.append(nl);
                        body.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        body.append(nl);
                        body.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = body.toString();
                    }
                    // Streams carry no artist, album or year, so these are blanked to keep values
                    // from a previous file's info out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always starts scrolled to the top; only a restored instance
                    // state puts a saved offset here.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, redraws the indicator and
     * stores the mode name under PLAYLIST_MODE. A toast is shown only for non-empty text, so menu
     * callers pass null and stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service was handed this very Playlist object, the local shuffle above already
        // reordered it. hasSameOrder is then true and it is not shuffled a second time; a separate
        // copy is reshuffled on its own.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if(different) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getShuffleMode call made right after this by
                // onPrepareOptionsMenu or the service connection already reads the new value.
                editor.commit();
            }
        }
        boolean showToast = toastText != null && toastText.length() > 0;
        if(showToast) {
            showToast(toastText);
        }
    }

    /**
     * In SHUFFLE mode the drawable is left as is and only the accent colour is applied. SEQUENTIAL
     * and any other value reset the drawable and use the muted tint colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour. ALL_TRACKS shows it in the accent
     * colour, and ONE_TRACK switches to the repeat-one drawable in accent, so only OFF looks
     * inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            int color;
            switch(mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then to the local playlist, redraws the indicator
     * and stores the mode name under REPEAT_MODE, which loadRepeatMode reads back. As with
     * shuffle, a toast appears only for non-empty text.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        boolean showToast = toastText != null && toastText.length() > 0;
        if(showToast) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button. The dialog is built and shown at once and is not
     * kept.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder permissionDlg = new AlertDialog.Builder(this);
        permissionDlg.setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another playlist leaves the play button here.
     */
    private void updatePlayControls(boolean playing) {
        boolean current = playing && serviceHasThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for the URI recorded in lastBadHtml. A live stream in either
     * case then gets an empty info dialog instead of a new network fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used on devices where WRITE_SETTINGS is not yet granted. It stores the same code and
     * position as setRingtoneAfterPermission, and OK opens the system screen for this package with
     * request code 50. onActivityResult for 50 checks again and, if granted, continues into
     * setRingtoneAfterPermission with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: // ok
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(settings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), permissionListener,
                cancelListener);
    }

    /**
     * Ignores null or empty text. Otherwise it reuses the single toast, so rapid shuffle or repeat
     * taps replace each other's message.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A mainColor of -1 means take the colour from the theme that R.attr.toolbar_theme points to.
     * If that attribute resolves to 0, accentColor keeps its previous value. Any other value
     * becomes the accent directly. Accent goes to the transport buttons and time and title texts,
     * and tint goes to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int mainColor) {
        if(mainColor == -1) {
            int attr = R.attr.toolbar_theme;
            int id = ThemeUtils.resolveResourceId(this, attr);
            if (id != 0) {
                mainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                accentColor = mainColor;
            }
        } else {
            accentColor = mainColor;
        }
        // tintColor starts equal to the accent, so it stays the same colour when no toolbar theme
        // is found.
        tintColor = accentColor;
        int attr = R.attr.toolbar_theme;
        int id = ThemeUtils.resolveResourceId(this, attr);
        if(id != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.pause);
        if(play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView)findViewById(R.id.track_title);
        if(track != null) {
            track.setTextColor(accentColor);
        }
        track = (TextView)findViewById(R.id.time_current);
        if(track != null) {
            track.setTextColor(accentColor);
        }
        ImageView series = (ImageView)findViewById(R.id.prev);
        if(series != null) {
            series.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        series = (ImageView)findViewById(R.id.next);
        if(series != null) {
            series.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        series = (ImageView)findViewById(R.id.indicator_shuffle);
        if(series != null) {
            series.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        series = (ImageView)findViewById(R.id.indicator_repeat);
        if(series != null) {
            series.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        track = (TextView)findViewById(R.id.time_total);
        if(track != null) {
            track.setTextColor(accentColor);
        }
    }

    /**
     * Guards run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone also needs telephony. Each
     * failure shows its own long toast. On success SetRingtoneService is started with the item,
     * the playlist folder and the RingtoneManager type, and it reports back through the
     * RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager constants, so only those may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it. A missing view makes the call a no-op instead
     * of throwing.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index and then, only if the adapter has an item at that row and the
     * service is bound, hands the service this playlist and starts playing from the beginning with
     * auto-resume off. Without a service the index still moves but nothing plays.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service has not connected yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Context menu dispatch. The item id is the playlist position and the group id is the action,
     * as set in onCreateContextMenu. Groups 1–3 set ringtone, notification or alarm sound; 4 shares;
     * 6 opens track info; 11–19 handle download, cancel, play, pause, stop, rewind and delete. An
     * id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        boolean sendAnalytics = false;
        // The item id carries the playlist position set in onCreateContextMenu, so index is a row
        // number for every group below.
        int index = item.getItemId();
        if(index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // On devices below API 23 canWriteSettings is always true, so only newer
                        // devices can go through the system settings screen before the storage
                        // permission flow.
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        String text;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                text = describeTrack(track);
                                // describeTrack always wraps its text in listening_to, so this
                                // app-name fallback only applies when that formatted string is
                                // itself empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio467014.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio467014.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Only stores the item; showDialog(3) runs onPrepareDialog, which
                            // starts the actual info fetch for pendingItem.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    // download the track and start playing it once it is cached
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two separate request codes keep the play PendingIntent and the load
                            // PendingIntent from matching each other, since PendingIntents of the
                            // same kind with equal intents and codes would be treated as the same
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                            // Sends player type 0, matching the START intent used when binding in
                            // onStart.
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio467014_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio467014_PlaylistManager.createLoadIntent(this,
                                    "Audio467014_playlist.json");
                            // Hands the service a way to start a playlist load of the same file,
                            // wrapped as a PendingIntent so it can be sent later.
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same URI, autoplay flag and autoplay intent go to it as a
                                // DOWNLOAD intent started on the application context.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                                    download.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(download);
                                }
                                sendAnalytics = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay. As with the autoplay case, live streams and
                // items that are not downloadable are ignored without a message.
                case 12:
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            boolean downloadable = track.isDownloadable();
                            if (downloadable && !track.type.isLiveStream()) {
                                Intent intent;
                                if(cacheService != null) {
                                    cacheService.downloadFile(track.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // action is ignored while it is unbound.
                case 13:
                    if(playlist != null && cacheService != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(index);
                    sendAnalytics = true;
                    break;
                // Pause only acts when this playlist is the one in the service and the row is its
                // current track. A long press on any other row does nothing.
                case 16: {
                    boolean playPause = audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playPause) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean playStop = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playStop) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind: for the service's current track it seeks to 0 and clears the stored
                // cache progress; for any other row it only clears the cache progress, and only if
                // the cache service is bound. The list is redrawn only when something changed.
                case 18: {
                    boolean changed = false;
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            changed = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            changed = true;
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, either directly through the bound service or by sending
                // a DELETE intent with the URI.
                case 19:
                    if(playlist != null) {
                        final AudioItem podcast = playlist.getItem(index);
                        if (podcast != null) {
                            if(cacheService != null) {
                                cacheService.deleteCached(podcast.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", podcast.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            if (sendAnalytics) {
                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the scroll position before expanding, since the PLAYLIST_EXPANDED handler
                // restores the list position from the saved value.
                saveListPosition();
                expandPlaylist();
                String event = analyticsEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it equals no_track, then appends
                // the current item's URI for remote tracks. Without a loaded track it describes
                // the local current item, and if the result is still empty it shares the app name
                // sentence.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuits, so super runs only for items this switch did not claim.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if(sub != null) {
                int index = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = sub.findItem(index);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int index = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: index = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: index = R.id.repeat_mode_all; break;
                }
                MenuItem repeatItem = sub.findItem(index);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 act only when the first result is a grant; anything else goes to super. The
        // pending fields are cleared on every path, so a denied request leaves nothing to resume.
        switch(requestCode) {
            case 1: if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE); break;
            case 2: if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM); break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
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
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task and removes the dialog, so
                        // the next showDialog(3) builds a fresh one instead of reusing this
                        // cancelled instance.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(titleView != null) {
                            // An empty or null title shows the track_has_no_title string instead
                            // of a blank line.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if(textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out; scrolling earlier would be clamped to the old
                                // content height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if(lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if(textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if(item != null) {
                    // A live stream whose URI is new gets a StreamInfoTask. One whose page failed
                    // last time gets the empty result at once, so a failing station does not
                    // repeat its fetch each time it is opened.
                    if(item.type.isLiveStream()) {
                        if(isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // On success the listener goes through showTrackInfo, which posts the
                            // UI work, so it can run on any thread the task calls back on.
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // becomes lastBadHtml, so isNewBadHtml skips that stream next time.
                                @Override
                                public void onError(String html, int code) {
                                    if(code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                if(info != null) {
                                    trackInfoTitle = info.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoDescription = info.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                        };
                        // Asset tracks are opened through the AssetManager. Any other item is
                        // passed to FileInfoTask by URI.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            AssetFileDescriptor descriptor = null;
                            try {
                                String path = item.uri;
                                // The playlist folder is put in front of the asset name; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3", and
                                // an empty folder leaves the name alone.
                                String folder = playlist.folder;
                                if(folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Dialog 3 without a pending item, as after a restore with nothing in flight,
                    // is taken down again on the next loop pass and any stray task is cancelled.
                    if(uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                pendingItem = null;
                                if(metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is keeping this instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if(!cacheBound) {
            // bindService's return is stored, so a bind that fails leaves cacheBound false and is
            // attempted again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            // The audio receiver takes state, now-playing text, position, track change and error
            // broadcasts. The ringtone and playlist manager receivers below each take their own
            // action set.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        switch(requestCode) {
            case 50:
            {
                boolean allowed = canWriteSettings();
                if(allowed) {
                    if(pendingPermissionRequest != -1 && pendingPosition != -1) {
                        setRingtoneAfterPermission(pendingPermissionRequest, pendingPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing; otherwise the key is left
        // out and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            final int id = view.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays something else, previous only changes which row is marked
                // current and does not start playback.
                if (serviceHasThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,  audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,  audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode current = getShuffleMode();
                if(current == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch(current) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any info fetch and stops the blink timer so neither touches views of a destroyed
     * activity. The service reference is dropped here, while unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467014_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id from its own layout
            // file.
            stub.setInflatedId(View.NO_ID);
            View ok = stub.inflate();
            if(ok == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if(appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was cut off by recreation. The playlist
            // is then loaded with max age 0 below.
            trackInfoPending = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent. The running
        // job's broadcast will deliver the playlist, and only the spinner is restored.
        boolean loadingOrExpanding = Audio467014_PlaylistManager.isLoadingOrExpanding(this);
        if(!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467014_track_types,
                    R.array.Audio467014_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000L;
                // A max age of 0 is used when track info is being shown or fetched; the saved file
                // counts as fresh for 24 hours otherwise.
                if(showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes, so the list can be shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467014/playlist_43";
                expander = expander.fromResources(this,
                        R.array.Audio467014_track_files, R.array.Audio467014_track_titles,
                        R.array.Audio467014_track_descriptions, R.array.Audio467014_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags already came from the saved bundle, so they are only
            // computed on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio467014_track_types,
                        R.array.Audio467014_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean isExpanding = Audio467014_PlaylistManager.isExpanding(this);
            if(isExpanding) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotationIndex = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position. With both playlist and service present, a pending
        // autoplay row or refreshPending triggers playback, but only when the service is stopped
        // or is paused on a different playlist. Example: service paused on this same playlist, so
        // nothing plays, yet autoPlayTrack is still reset.
        if(playlistView == null) {
            return;
        }
        if(playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio467014);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean play = audioService.isStopped();
                if(!play) {
                    play = audioService.isPaused() && !samePlaylist;
                }
                if(play) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean play = audioService.isStopped();
                if(!play) {
                    play = audioService.isPaused() && !samePlaylist;
                }
                if(play) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay nor refresh pending there is nothing to clear, so the
                // method returns before resetting refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void mergeWithServicePlaylist(Playlist loaded) {
        // Callers assign the field before calling, so the isEqualTo check compares the service's
        // playlist with the loaded one. If they differ but describe the same playlist, the
        // service's current track is located in the loaded copy, first by item and then by URI,
        // and becomes its current index. A service playlist with a different identity makes it
        // return without replacing anything. Example: service playing the item at row 4, which is
        // row 2 in the loaded copy, gives current index 2.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = loaded.indexOf(serviceTrack);
                            if (index == -1) {
                                index = loaded.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the playlists are equal, so the rows show
                // playing or paused correctly.
                loaded.playerState = audioService.getState();
            }
            // Reached even when the service has no playlist at all; the loaded playlist is then
            // handed over without any merged state.
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio467014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. Both LOADED and EXPANDED adopt the manager's current
     * playlist, apply the stored shuffle and repeat modes, merge with the service, redraw and
     * attach the playlist to the service when allowed. LOADED also saves it and restarts the
     * paused blink, NOT_LOADED falls back to expanding, and EXPANDED or an expansion error stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is attached only when it has
                // no playlist or already holds the old local one, so a service playing another
                // playlist keeps it.
                boolean attachToService = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio467014_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if(attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && serviceHasThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio467014_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if(error != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus, so the manager must send exact enum names.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback never changes this one's controls. State changes set the buttons, title, seek bar
     * and blink and then redraw all rows; position, text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!serviceHasThisPlaylist()) {
                return;
            }
            if("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name, since valueOf is used on it
                // without a fallback.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // Stopping clears a real title but keeps the no_track text, so a stopped
                        // screen shows either nothing or that placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlaybackUi or the Stopped case has
                // looked up the seek bar.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // already shown, incoming text is replaced by an empty string, matching the
                // Stopped state handling.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background and reads the activity's fields through the activity reference. For
     * each playlist item with a cache entry it drops the pin when the file is gone or caching is
     * off, pins downloaded entries whose file exists and resets the others to NONE, starts queued
     * downloads when auto-download is on, and marks stale PLAYING or STREAMING entries STOPPED. It
     * returns whether anything changed so onPostExecute can redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        Audio467014 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    AudioItem playing = null;
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so isSameAs always gets an argument.
                    playing = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playing);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A file only counts if caching is enabled, a file name is
                                    // recorded and the resolved path exists; a pinned entry
                                    // failing any of these is unpinned.
                                    boolean fileOk = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (fileOk) {
                                        String fileUri = cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(fileUri);
                                        fileOk = file.exists();
                                    }
                                    if (!fileOk) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (fileOk) {
                                        String fileUri = cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(fileUri);
                                        fileOk = file.exists();
                                    }
                                    if (fileOk) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = item.isDownloadable();
                                    if (downloadable && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry is reset to STOPPED unless it
                                    // belongs to the track the service is playing from this
                                    // playlist.
                                    if(!currentPlaying || !isCurrent) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the service, whether or not it already had a cache entry.
                            if (currentPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the pinned and downloaded files are
                    // checked; no playback status is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileOk = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (fileOk) {
                                        String fileUri = cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(fileUri);
                                        fileOk = file.exists();
                                    }
                                    if (!fileOk) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    if (fileOk) {
                                        String fileUri = cacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(fileUri);
                                        fileOk = file.exists();
                                    }
                                    if (fileOk) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and something changed, and only while
            // the list view exists.
            if(!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connection it stores the service, refreshes the controls and starts the blink if the
     * service is paused on this playlist. It then reconciles playlists: an empty service gets
     * ours; a service holding the same playlist has its object adopted here and in the adapter so
     * both share one instance. Any pending autoplay or refresh is played last, and the indicators
     * are redrawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && serviceHasThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-resume is turned off in both branches, so binding alone never restarts
                // playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An autoplay row takes priority over a pending refresh, and both flags are
                // cleared, so track 0 is not played afterwards as well.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file, merges in this activity's own cache file,
     * and starts a new PlaylistCacheTask to reconcile entries with the files on disk.
     * Disconnection only clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467014_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio467014.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * True only when both service and playlist exist and the service's playlist counts as the same
     * playlist as ours, as decided by isSamePlaylist.
     */
    private boolean serviceHasThisPlaylist() {
        boolean playing = false;
        Playlist current = null;
        if(audioService != null && playlist != null) {
            current = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(current);
        }
        return playing;
    }

    /**
     * WRITE_SETTINGS only needs checking from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a manager that reports
     * PHONE_TYPE_NONE hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage makes setting a sound fail
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item available it expands its action view at once and clears the request.
     * Otherwise it sets refreshSpinning so onCreateOptionsMenu can start the spin later.
     */
    private void startRefreshSpin() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the request even when the item is missing, so a menu created later does not start
     * spinning.
     */
    private void stopRefreshSpin() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Records the text in statusText even when the view is missing, so the value is still saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it. When the service holds
     * this playlist it sets range, progress and both times (a -1 position or duration shows 0:00),
     * keeps an existing title, starts the once-a-second ticker while playing and installs the seek
     * listener. Otherwise every control is reset to the idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                int position;
                String durationText;
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when none has been set or it still shows
                    // no_track, so an error message set earlier stays visible.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        durationText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        durationText = "0:00";
                    }
                    setCurrentTimeText(durationText);
                    position = audioService.getDuration();
                    durationText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the thumb in either case.
                        if(fromUser && audioService != null) {
                            if(serviceHasThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service every 1000 ms and re-posts itself
     * only while the service is playing. It stops by itself after a pause, and stops once onStop
     * has cleared seekBar.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    String timeText;
                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        timeText = TimeFormatter.format(seek);
                    } else {
                        seekBar.setProgress(seek);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reads the row saved by saveListPosition from this activity's private preferences, default 0,
     * and scrolls to it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * loadShuffleMode falls back to SEQUENTIAL when no mode is stored, so the playlist and service
     * fallbacks here only apply if no preferences object is returned. A stored name that is not a
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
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

    /**
     * Same pattern as getShuffleMode with OFF as the stored default, so the stored REPEAT_MODE
     * wins over the playlist's and the service's own modes.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * This named file holds shuffle and repeat modes, separate from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Registers a playlist built with the stored modes as the manager's current one, then asks the
     * manager service to expand the four resource arrays and save the result to the playlist file.
     * The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467014/playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();
        // The current playlist is set before the service starts, so the manager already holds it
        // when it handles the request.
        Audio467014_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467014_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467014_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467014_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467014_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467014_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The manager saves whatever its current playlist is, so ours is set there first; completion
     * comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.action.SAVE", null,
                this, Audio467014_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467014_playlist.json");
        Audio467014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * player state name and current track index when a playlist exists. commit writes
     * synchronously, so restoreListPosition reads the new value straight after.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only acts once the time view has been looked up. The view is made visible again so stopping
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        String event = analyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    // Toggles the current time's visibility while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView timeView = currentTimeView;
            if(timeView != null) {
                // Each tick flips the flag, so the current time is hidden on one tick and shown on
                // the next until stopBlinking forces it visible.
                int state = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(state);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
