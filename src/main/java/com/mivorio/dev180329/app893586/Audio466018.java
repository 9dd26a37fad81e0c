/*
 * Shows audio tracks with transport controls, a seek bar, shuffle and repeat toggles and a context
 * menu, playing through AudioService and downloading through AudioCacheService. Both services are
 * bound in onStart and unbound in onStop. Commands go out as service intents or direct calls, and
 * AudioServiceReceiver applies playback broadcasts only while the service holds this screen's
 * playlist. The playlist comes either from resource arrays or from Audio466018_PlaylistManager,
 * whose broadcasts swap it in and sync it to the service. Shuffle and repeat modes persist in
 * SharedPreferences, and background tasks fill the fields the track info dialog shows.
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

import com.mivorio.dev180329.app893586.AudioService.PlaybackState;
import com.mivorio.dev180329.app893586.Playlist.RepeatMode;
import com.mivorio.dev180329.app893586.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener in three roles: row taps and context menus come from PlaylistAdapter,
 * and the control buttons wired in onCreate deliver their clicks to onClick.
 */
public class Audio466018 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Used only with startActivityForResult for the system write-settings screen. The codes 1 to 3
     * below serve both as runtime-permission request codes and as the values kept in
     * pendingRequestCode.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static boolean enabledByDefault = true;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app's name.
     */
    int appNameId = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 in both pending fields means no ringtone request is in progress.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this starting value lasts only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches the control buttons by view id. A null view or an id not listed here does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play first hands this playlist to the service, so the service switches to
                    // this list even if it held another one. It clears resumePosition, then starts
                    // at the playlist's current index, or at 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause and stop are sent whatever list the service holds. Unlike prev and
                    // next, they do not check serviceHasThisPlaylist.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, the service moves the track. Otherwise
                    // only the local cursor moves and the rows redraw to show it; no playback
                    // starts.
                    if (serviceHasThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();

                        // The adapter reads the shared playlist, so redrawing is enough to move
                        // the current-row highlight.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (serviceHasThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // getShuffleMode reads the stored preference first, so the toggle flips the
                    // saved mode rather than only the playlist's own field.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then
                    // ALL_TRACKS, then back to OFF. For example, a tap while in ONE_TRACK sets
                    // ALL_TRACKS and shows the repeating_all_songs toast.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * "Playing" here means only that the service holds a list isSamePlaylist with ours. The service
     * may still be stopped or paused.
     */
    private boolean serviceHasThisPlaylist() {
        return (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This step covers WRITE_EXTERNAL_STORAGE. The write-settings step comes first, in
     * onContextItemSelected. The second argument is the track position, which setRingtone receives
     * as its track index. The pair is stored before any dialog so that onRequestPermissionsResult
     * can finish the request.
     */
    private void setSoundWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Without storage permission, the rationale dialog is shown when the platform asks for
        // one. Otherwise the permission is requested directly, and either path finishes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonPressed) {
                                switch (buttonPressed) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode becomes the permission
                                        // request code, so the switch in
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio466018.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any button other than OK abandons the request, so the stored
                                    // pair is cleared and a later result cannot act on a stale
                                    // track.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // requestCode equals pendingRequestCode here, because both fields were set at the
                // top of this method.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. A request code other than
            // the three constants sets nothing, but the pair is still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clears the pair once the request is done, so onActivityResult's check for -1 sees
            // that no request is in progress.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Finishes a storage request that setSoundWithPermission started. The request code chooses the
     * ringtone type and the stored position chooses the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // Only the first result is checked, because exactly one permission was requested.
                // An empty array, which the platform gives when the request is interrupted, counts
                // as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes this class did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clears the pair after every result, whether granted, denied or passed on.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Reports whether the device has a phone radio. A null TelephonyManager counts as having one;
     * only PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the answer is true. From M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the pair and explains why the system setting is needed. OK leads to onActivityResult
     * with REQUEST_CODE_WRITE_SETTINGS, and any other button or a cancel clears the pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonPressed) {
                        switch (buttonPressed) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the system screen open on this app's own
                                // write-settings toggle.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Resumes a ringtone request after the write-settings screen closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The grant is judged by checking canWriteSettings again, not by resultCode.
            if (canWriteSettings()) {
                // Goes on to the storage-permission step only if a complete request is still
                // stored. Either field at -1 means the request was cleared or never started.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the track position and the group id carries the action.
     * onCreateContextMenu adds groups 1, 2, 3, 4 and 6 with the adapter position as the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Example: a long press on row 4 then "Alarm sound" arrives with id 4 and group 3.
        int trackIndex = menuItem.getItemId();

        // An id of -1 carries no track, so the item is left to the base class.
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        // The group number chooses the action; the comment on each case names it.
        switch (menuItem.getGroupId()) {
            case 1:     // Ringtone
                // Each of the three sound cases takes one of two routes. If system settings are
                // writable it goes straight to the storage step; otherwise the write-settings step
                // runs first. A disabled flag does nothing, but the item still counts as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, trackIndex);
                    }
                }
                break;

            case 4:     // Share
                if (shareEnabled) {
                    // Builds a plain-text ACTION_SEND intent. A missing playlist or item shows a
                    // toast instead, and no chooser opens.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String text = buildListeningText(item);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

            case 6:     // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Stores the item before showDialog, because onPrepareDialog for
                        // DIALOG_TRACK_INFO_TASK reads pendingItem to choose and start the lookup
                        // task.
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_TASK);
                    }
                }
                break;

            case 12:    // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Only downloadable items that are not live streams are downloaded; other rows
                    // do nothing.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Calls the bound cache service directly when there is one. Otherwise the
                        // service is started with a DOWNLOAD intent and AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 19:    // Delete from cache
                // Unlike download, deletion does not check isDownloadable or live-stream status,
                // so any item's uri can be sent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Download and play builds a PLAY intent for AudioService, wraps it in a
                    // PendingIntent, and gives it to the cache service as the autoplay intent for
                    // this download.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents are matched by action, component and request code, not by
                        // extras. A code from RequestCodes.next keeps this one from matching, and
                        // reusing the extras of, an earlier PLAY PendingIntent.
                        int requestCode = RequestCodes.next();
                        // Takes a local snapshot of the field, so the values placed in the intent
                        // come from the list as it is at this moment.
                        Playlist playlist = Audio466018.this.playlist;
                        String title = item.title;

                        // The extras name the track, the playlist id and the manager prefix, so
                        // the service can find or reload this list when the intent fires later.
                        Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                        // The action prefix tells the service which playlist manager's actions to
                        // use for this list.
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio466018_PlaylistManager.getActionPrefix());

                        // A null or empty title is left out rather than sent as an empty extra.
                        if ((title != null) && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);

                        // Intent the service can use to reload the playlist.
                        Intent loadIntent = Audio466018_PlaylistManager.createLoadIntent(this, "Audio466018_playlist.json");
                        // Lets the service reload the saved playlist file. It gets its own id for
                        // the same reason as requestCode.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Flags of 0 mean an existing PendingIntent with the same request code and
                        // intent is reused as it is. A null result falls through to the error
                        // toast below.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // The download path mirrors case 12, except that AUTOPLAY is true and the
                        // PendingIntent goes along with it.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            // Returns early so that the failure toast below is reached only when
                            // no PendingIntent was made.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 18:    // Rewind
                // Rewind resets a track to its start. If the row is the service's current track of
                // this list, playback seeks to 0 and auto-resume is turned off. In every case, the
                // cache service's stored progress for that uri is set to 0 when the cache service
                // is bound.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    // Both conditions must hold: the service holds a list isSamePlaylist with
                    // ours, and the row is that list's current index.
                    boolean playerStoppable = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex);

                    // Is this item playing?
                    if (playerStoppable) {
                        // resumePosition and auto-resume are cleared before seekTo, so the old
                        // position is not restored afterwards.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);

                        changed = true;
                    } else {
                        // When the row is not playing, only the stored progress can change. With
                        // no cache service bound, nothing changes and the list is not redrawn.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }

                    // Redraws the rows only when something changed, so they show the new progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Groups 14 and 15 do the same thing and both start the chosen row.
            case 15:    // Play
            case 14:    // Play
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 13:    // Cancel download
                // Cancel only works on a bound cache service; there is no startService fallback as
                // download and delete have.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 17:    // Stop
                // Stop acts only on the row the service is currently playing from this list. Any
                // other row does nothing.
                if ((audioService != null) && (playlist != null)) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playerStoppable = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex);

                    // Is this item playing?
                    if (playerStoppable) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 16:    // Pause
                if ((audioService != null) && (playlist != null)) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    boolean playerPausable = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackIndex);

                    // Is this item playing?
                    if (playerPausable) {
                        // Before pausing, clears resumePosition and turns off auto-resume, as stop
                        // does.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every case that breaks out of the switch reports the item as handled, even when a flag
        // or a missing service meant nothing was done.
        return true;
    }

    /// Play button.
    private ImageButton playButton;

    /// Pause button.
    private ImageButton pauseButton;

    /// Updates playback-related buttons based on the passed in parameter.
    private void updatePlayPauseButtons(boolean playbackStarted) {
        // Play is only hidden if we're playing AND we're playing the service's current
        // playlist.
        boolean playVisible = !playbackStarted || !serviceHasThisPlaylist();

        // Play and pause are mutually exclusive
        if (playButton == null) {
            // Views are looked up once and cached, and null is tolerated when the control layout
            // is missing. For example, with playbackStarted true but the service holding another
            // list, play stays visible and pause is hidden.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only for a non-null uri that differs from the last one whose status page
     * failed. A null uri therefore skips the stream lookup and shows empty stream info.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Restores the view after stopping, because the blinker may have left the current time
     * INVISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a two-button dialog that the permission steps use.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // OK and Cancel share one click listener, which tells them apart by the button argument.
        // Dismissing with back or a tap outside goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Looks the view up only the first time; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Posted when the progress dialog is prepared with no pendingItem, so the dialog closes
     * instead of waiting for a task that never starts.
     */
    private class TrackInfoErrorTask implements Runnable {
        Audio466018 activity;

        TrackInfoErrorTask(Audio466018 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_TASK);
        }
    }

    /**
     * Receives tag results for assets and local files and turns them into the fields that
     * onPrepareDialog shows.
     */
    private class FileInfoCallback implements TrackInfoCallback {
        Audio466018 activity;
        AudioItem item;

        FileInfoCallback(Audio466018 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A non-null result fills the fields and opens the info dialog; a null result takes the
         * error path.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            // No readable tags (null) take the error path.
            if (info == null) {
                onError(0);
                return;
            }
            final Audio466018 a = activity;

            // Falls back to the item's own title or description when the tag is null or empty. For
            // example, an empty tag title gives item.title, and a null album gives "".
            a.trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
            a.trackInfoAlbum = (info.album != null) ? info.album : "";
            a.trackInfoArtist = (info.artist != null) ? info.artist : "";
            a.trackInfoYear = (info.year != null) ? info.year : "";
            a.trackInfoShoutcast = "";
            a.trackInfoDescription = (info.description != null && info.description.length() > 0) ? info.description : item.description;
            a.trackInfoScrollY = 0;

            // Clears the lookup state before posting, so onSaveInstanceState no longer saves
            // GettingTrackInfo and a recreated activity does not restart the lookup.
            a.infoTask = null;
            a.pendingItem = null;

            // The dialog swap runs through the activity's Handler, which was created with the
            // activity on the main thread, so the dialog calls happen there.
            if (a.handler != null) {
                a.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        a.removeDialog(DIALOG_TRACK_INFO_TASK);
                        a.showingTrackInfo = true;
                        a.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * The resource id is not used. The fallback dialog shows only the item's own title and
         * description.
         */
        public void onError(int resId) {
            Audio466018 a = activity;
            a.infoTask = null;
            a.pendingItem = null;

            if (a.handler != null) {
                a.handler.post(new ShowTrackDialogTask(a, item));
            }
        }
    }

    /**
     * Listens to StreamInfoTask for live streams. A result goes through showTrackInfo.
     */
    private class TrackInfoListener implements StreamInfoTask.DownloadListener2 {
        Audio466018 activity;
        AudioItem item;

        TrackInfoListener(Audio466018 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The result may be StreamInfo.empty() or null, and showTrackInfo handles both.
         */
        @Override
        public void onStreamInfo(final StreamInfo result) {
            activity.showTrackInfo(item, result);
        }

        // A status page that could not be read (-1) or understood (-3) becomes lastBadHtml, so
        // isNewHtml skips that stream next time.
        @Override
        public void onError(String html, int code) {
            if (code == -1 || code == -3) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Shows the fallback info dialog built only from the AudioItem. The tag fields, including
     * trackInfoShoutcast, are blanked so that nothing is left from an earlier track.
     */
    private class ShowTrackDialogTask implements Runnable {
        Audio466018 activity;
        AudioItem item;

        ShowTrackDialogTask(Audio466018 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            final Audio466018 a = activity;

            // The progress dialog is removed first, so that only the info dialog remains.
            a.removeDialog(DIALOG_TRACK_INFO_TASK);
            a.trackInfoTitle = item.title;
            a.trackInfoShoutcast = "";
            a.trackInfoArtist = "";
            a.trackInfoAlbum = "";
            a.trackInfoYear = "";
            a.trackInfoDescription = item.description;
            a.trackInfoScrollY = 0;
            a.showingTrackInfo = true;
            a.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Worked example: title "Talk", no artist, album "North", year "1999" and a shareable URL u
     * give "Talk (North, 1999) u". Without a title only the URL is used. The result always goes
     * through listening_to, even when the inner text is empty.
     */
    private String buildListeningText(AudioItem item) {
        // Starts empty, so an item with no title and no uri yields listening_to formatted with "".
        String text = "";

        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present. Example: title "Talk", artist "A", year "1999", no album gives "Talk
                // (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;

                        if (haveAlbum)
                            name += (", " + album);

                        if (haveYear)
                            name += (", " + year);
                    } else if (haveAlbum) {
                        name += album;

                        if (haveYear)
                            name += (", " + year);
                    } else if (haveYear) {
                        name += year;
                    }

                    name += ")";
                }

                // Only remote items get their uri appended, after a single space.
                if (item.isRemote()) {
                    String uri = item.uri;

                    if (name.length() > 0)
                        name += " ";

                    name += uri;
                }

                text = name;
            } else {
                // Without a title the uri stands alone, or nothing at all when it is empty.
                if ((item.uri != null) && (item.uri.length() > 0))
                    text = item.uri;
            }
        }

        // Formats the inner text with the listening_to resource, even when that text is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Mirrors the title text last set. Other code compares it with no_track to decide whether to
     * overwrite it, and it is saved under StatusText so onCreate can restore it.
     */
    private String statusText;

    private void setTitleText(String text) {
        // Stored before the view lookup, so the text is kept even when the title view is missing.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Also used by the blinker and stopBlinking, which only act once this view has been found.
     */
    private TextView currentTimeView;

    /**
     * Looks the view up only the first time; a missing view is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Holds the value TrackInfoListener.onError last recorded, and isNewHtml compares it with item
     * uris. It is volatile so that a write from any thread is seen by the reader. It is saved
     * under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog only when it is true,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are skipped, so callers pass null to stay silent.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * These are a separate namespace from the request codes above.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_TASK = 3;

    /**
     * The trackInfo fields are filled by the info callbacks or by ShowTrackDialogTask, read by
     * onPrepareDialog, and saved and restored through the instance-state Bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running lookup task, which the progress dialog's cancel listener cancels. It is null
     * when no lookup is running.
     */
    MetadataTask infoTask;
    /**
     * The item whose info is being looked up. It is saved under GettingTrackInfo and cleared by
     * every completion path.
     */
    AudioItem pendingItem;

    /**
     * A single static instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Assigned in onCreate before onStart registers receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by the playlist-manager broadcasts, and by the service's own list in
     * onServiceConnected when the two are the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TrackInfoLoader cacheLoader;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /// Cache related members
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and again on connection. onStop clears it.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so a running sync does not redraw a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * On connection, sets up the cache files and starts a CacheSyncTask that reconciles each row
     * with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls it
            // directly from here on.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is set before the activity's own cache file is merged in, and the
            // sync task starts only after both steps.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio466018_cache.dat");
            // A new task object each time, because an AsyncTask can be executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio466018.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the loader are cleared; the service field is cleared in onStop.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * Feature flags, all true here. They choose which context-menu entries onCreateContextMenu
     * adds and which actions onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It chooses how
     * onCreate loads the list and whether onStop saves it, and it is saved under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's results. PLAYLIST_SAVED is registered in onStart but no
     * branch here acts on it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old list. It is true when the service has no list or holds the old one.
                boolean serviceShouldPlayCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are captured before the swap and written back, so the loaded file does not
                // override the user's shuffle and repeat choices.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedList = Audio466018_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncServicePlaylist keeps the service's current track when the lists match.
                    // The setPlaylist call below also covers the case where the service had no
                    // list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list straight back through the manager.
                    savePlaylist();

                    // If we need the updated playlist on the service, sync it first
                    if (serviceShouldPlayCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // After the swap, restarts the paused blink if the service holds this list
                    // paused.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (serviceHasThisPlaylist()
                                && (audioService.getState() == PlaybackState.Paused) ) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without saving, UI refresh or blink handling.
                boolean serviceShouldPlayCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedList = Audio466018_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If we need the updated playlist on the service, sync it first
                    if (serviceShouldPlayCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands the loaded playlist to the service, keeping the current track when both lists match.
    private void syncServicePlaylist(Playlist loadedList) {
        // Does nothing without a bound service or a loaded list.
        if ((audioService != null) && (loadedList != null)) {
            Playlist currentList = audioService.getPlaylist();

            if (currentList != null) {
                Playlist.prepare();

                // Both callers assign the loaded list to the field first, so this compares the
                // service's list with the loaded list too. An equal list skips the index search.
                if (!currentList.isEqualTo(playlist)) {
                    // If the service is on a different playlist, this returns before setPlaylist,
                    // so the service keeps its own list.
                    if (!currentList.isSamePlaylist(loadedList))
                        return;

                    // The service list's own index is trusted only if its item matches the item
                    // the service is actually playing.
                    int trackIndex = currentList.getCurrentIndex();

                    if ((trackIndex == -1) || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // The item is found first by AudioItem and then by uri. Example: found
                            // at 5 gives index 5. If both searches return -1, the loaded list's
                            // index stays unchanged, because only a valid index is applied.
                            trackIndex = loadedList.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = loadedList.indexOfUri(item.uri);
                        } else
                            trackIndex = -1;
                    }

                    if (loadedList.isValidIndex(trackIndex))
                        loadedList.setCurrentIndex(trackIndex);
                }

                // Copies the service's playback state into the list it is about to receive.
                loadedList.playerState = audioService.getState();
            }

            // Reached directly when the service had no list, so the loaded list is handed over as
            // it is.
            audioService.setPlaylist(loadedList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * -1 means no colour was supplied. A status colour paints the control bar, and the action
     * colour, or the theme's colour when it is -1, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int actionColor) {
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionColor);
    }

    /**
     * Set only in onToolbarSwatchReady; -1 swatches leave it unchanged.
     */
    private int toolbarColor;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * With -1, the primary colour comes from the toolbar theme. If that theme attribute resolves
     * to 0, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int actionColor) {
        if (actionColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                actionColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = actionColor;
            }
        } else {
            primaryColor = actionColor;
        }

        // The secondary colour defaults to the primary colour and is derived from it only when a
        // toolbar theme is found.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next, title and both time labels use the primary colour.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the secondary colour. updateShuffleIndicator and
        // updateRepeatIndicator later tint the active mode with the primary colour.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Set on connection and never cleared on disconnect, so code checks serviceBound or calls
     * through it directly.
     */
    private AudioService audioService;
    /**
     * Cleared by onServiceDisconnected and by onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop, so onStart does not bind twice while a
     * connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * On connection, refreshes the controls, reconciles the two playlists and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, which the activity calls
            // directly from here on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service holds.
            refreshPlaybackUi();

            // Restarts the time blink when the service holds this list paused.
            if ((audioService != null) && serviceHasThisPlaylist()
                    && (audioService.getState() == PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // Reconciles only when both a local list and the service are present.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service holds no tracks, or a null list, it receives ours. If it holds
                // the same playlist, ours is replaced by its list.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // After this, the field and the adapter share the service's list object,
                        // so index and order changes made by the service show in the rows.
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else { // If the service has no songs at all, give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // The launching intent's AutoPlayTrack takes precedence. Both pending flags are
                // cleared, so each pending request plays once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; the next onStart binds again once onStop has cleared
        // bindRequested.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true; otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and drops any pending request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop sets the cached field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this list. Otherwise the else
            // branch below resets the controls to their idle state.
            if ((audioService != null) && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no text is stored, or the text is the no_track string.
                    if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00 and an empty bar.
                    int progress = audioService.getPosition();
                    String currentText = "0:00";

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                    } else
                        seekBar.setProgress(0);
                    setCurrentTimeText(currentText);

                    // A duration of -1 shows 0:00.
                    int total = audioService.getDuration();
                    String totalText = "0:00";

                    if (total != -1)
                        totalText = TimeFormatter.format(total);
                    setTotalTimeText(totalText);

                    // Starts the one-second position poll, which keeps reposting while the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else
                    seekBar.setProgress(0);

                // When the seekbar changes, tell the service to start at this position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from the poll and the broadcasts
                        // don't.
                        if (fromUser && (audioService != null)) {
                            if (serviceHasThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No-op
                    }
                });

                // Each call sets the seek bar listener again, replacing the earlier one.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // If a playlist isn't playing, disable the seekbar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The idle state shows no_track as the title and stops the blink.
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                // Redraws the rows so they show the idle state.
                RecyclerView.Adapter recycler = recyclerView.getAdapter();
                if (recycler != null)
                    recycler.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to write the current list to its JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.action.SAVE", null, this, Audio466018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466018_playlist.json");

        // The list is set on the manager before the service starts, so the SAVE action has a list
        // to write.
        Audio466018_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Validates the request, then asks SetRingtoneService to install the track as the given
     * RingtoneManager type. Each failure shows exactly one toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives null, which shows the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Live streams cannot become a sound file, so they are refused by name of
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Ringtones can only be set on devices with a phone radio.
                        if (hasPhoneRadio() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // The service receives the item, the playlist folder and the type. Its
                            // outcome is broadcast as RINGTONE_SET or ERROR to the receiver
                            // registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings, which are used in the error
     * toasts.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            // Any other type throws, and the callers here pass only the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies AudioService broadcasts to the controls. TRACK_CHANGED is registered in onStart but
     * no branch here handles it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast unless the service holds this list, so playback started from
            // another list does not move this screen's controls.
            if (!serviceHasThisPlaylist()) {
                return;
            }
            // STATE_CHANGED updates the buttons, seek bar and blink for the new state, then
            // redraws the rows.
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                final PlaybackState newState = PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the now-playing text, shows the pause button and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again in case onStop cleared the cached view.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks a real title but leaves no_track in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the position poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Redraws the rows after every state change so that their state icons follow.
                RecyclerView.Adapter recycler = recyclerView.getAdapter();
                if (recycler != null)
                    recycler.notifyDataSetChanged();
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // While the player is stopped, a new text is blanked unless the title already
                    // shows no_track. For example, "Song B" arriving after a stop shows "".
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");

                // Error broadcasts show their message in the title line; a null message leaves the
                // title unchanged.
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view, then flips blinkVisible for the next
        // tick. Nothing happens until the view has been found.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing. Polling therefore ends once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    // A position of -1 is passed to setProgress, which the seek bar clamps to its
                    // minimum, and the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The repost is skipped when the service is not playing, which ends the loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Applies the mode to this list and to the service's list, updates the indicator, saves the
     * mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode newMode, String feedback) {
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Shuffles only when turning shuffle on; SEQUENTIAL just sets the mode.
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The local variable is reused for the service's list, which may be the same object as
        // this.playlist after onServiceConnected adopted it.
        playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == ShuffleMode.SHUFFLE) {
                // Reshuffles the service's list only when its order differs from ours. When both
                // fields point to the same list, it is not shuffled twice, and the two orders stay
                // the same.
                if ((this.playlist == null) || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // The preference is written even when neither list exists, so the mode still applies to
        // lists built later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by loadShufflePref under the same key.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. Every other mode
     * restores the shuffle icon with the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (mode) {
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the primary colour. OFF and any other mode use the plain icon with the secondary colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, and this list through its field.
     */
    private void setRepeatMode(RepeatMode newMode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        final Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by loadRepeatPref under the same key.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    /**
     * The current phase of the blink, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread and bound to that thread's looper, so posted
     * callbacks update the UI there.
     */
    private final Handler handler = new Handler();

    /**
     * Defaults to SEQUENTIAL when nothing is stored. It returns null only when getPrefs gives
     * null, and a stored name that is not a constant makes valueOf throw.
     */
    private ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = (prefs != null)
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;

        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored. The null and throw cases are the same as for
     * loadShufflePref.
     */
    private RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = (prefs != null)
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;

        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * loadRepeatPref returns null.
     */
    private RepeatMode getRepeatMode() {
        // Load the current playlist mode for the adapter
        RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            mode = (playlist != null)
                    ? playlist.repeatMode
                    : ((audioService != null)
                    ? audioService.getRepeatMode()
                    : RepeatMode.OFF);
        }

        return mode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        // Load the current playlist mode for the adapter
        ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            mode = (playlist != null)
                    ? playlist.shuffleMode
                    : ((audioService != null)
                    ? audioService.getShuffleMode()
                    : ShuffleMode.SEQUENTIAL);
        }

        return mode;
    }


    /**
     * A named file holds the mode preferences. The list position uses the activity's own
     * preferences through getPreferences, which is a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter once and afterwards only swaps the list, then restores the scroll
     * position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter receives this activity as its click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466018);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved by saveListPosition.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist currentList = audioService.getPlaylist();
                boolean lists_equal = playlist.isSamePlaylist(currentList);

                // Autoplay runs only when the service is stopped, or paused on a different list.
                // Example: the service paused on this same list keeps its paused track, and the
                // request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !lists_equal)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not it played, so one launch request plays at most once.
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                Playlist currentList = audioService.getPlaylist();
                boolean lists_equal = playlist.isSamePlaylist(currentList);

                // Same condition as for autoPlayTrack, but it plays from row 0.
                if (audioService.isStopped() || (audioService.isPaused() && !lists_equal)) {
                    playTrack(0);
                }
            } else
                return;

            // The return above skips this line when neither request was pending.
            playFirstPending = false;
        }
    }

    /**
     * Reads listIndex, which defaults to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * A request to play from row 0 once the list and the service are both ready. onCreate clears
     * it.
     */
    private boolean playFirstPending;
    /**
     * The row to play from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Recorded in onCreate when a display is available.
     */
    private int displayRotation = -1;

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so
     * repeated starts do not bind or register twice.
     */
    @Override
    public void onStart(){
        super.onStart();

        // Reads the player type again on each start, so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips the bind while connected or while an earlier bind is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields are set to null in onStop, so each start registers a fresh receiver
        // that matches the unregister calls there.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the connection arrives, so the controls first show the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the list when needed, cancels the sync, unbinds, unregisters and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable lists, and not while the manager is already saving.
        if (playlistExpandable && !Audio466018_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, so its loop stops at the next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The service field is cleared so that no code reaches the unbound cache service.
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

        // These views are looked up again on the next refresh.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and drops any pending spinner request.
        stopRefreshSpinner();
    }

    /**
     * Stops the blinker before the base class tears down the views.
     */
    @Override
    public void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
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
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int resId = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts as repeat_mode_off, so a mode not listed checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records that the activity is being retained for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two managed dialogs; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Inflated here and kept in trackInfoView, because onPrepareDialog fills its
                // fields each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag, so onSaveInstanceState stops
                                // saving an open dialog.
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

            case DIALOG_TRACK_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the task and removes the dialog,
                        // so the next showDialog builds a fresh one. Nothing happens when no task
                        // is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_TASK);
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
     * Fills the info dialog from the trackInfo fields, or starts the lookup for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while it is meant to be open and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section is shown only when its value is non-empty. Otherwise its
                    // heading, divider and text are all set to GONE; for example, artist "" hides
                    // all three artist views.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // The description section also restores the saved scroll offset.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // Posted, so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_TASK:
                // Chooses a lookup by item kind: a live-stream task, an asset task or a file task.
                // With no item, the progress dialog is closed.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A stream whose uri matches lastBadHtml skips the network task and shows
                    // empty stream info at once.
                    if (item.type.isLiveStream()) {
                        // Execute a stream info task
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.DownloadListener2 listener = new TrackInfoListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo with StreamInfo.empty() shows only the item's title
                            // and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback callback = new FileInfoCallback(this, item);

                        // Assets are opened through the AssetManager as a file descriptor and are
                        // read by AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;

                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                final String audioPath;

                                // Example: folder "audio" with uri "a.mp3" gives "audio/a.mp3". A
                                // null or empty folder uses the uri alone.
                                if ((folder != null) && !"".equals(folder)) {
                                    audioPath = folder + "/" + filename;
                                } else
                                    audioPath = filename;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackDialogTask(this, item));
                                }
                            }
                        } else {
                            // Any other item is read by FileInfoTask, which is given its uri.
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the posted task just removes the progress dialog.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * Turns a stream result into dialog fields on the handler's thread. It clears the lookup state
     * first, as FileInfoCallback does.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted, so the dialog calls run on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_TASK);

                    String shoutcast;

                    // A null result or the StreamInfo.empty() instance shows only the item's title
                    // and description, with no status block.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, "Radio" with song "Tune" gives "Radio", a blank line, then
                        // "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;

                        // Five status lines joined by the platform line separator: online or
                        // offline (from status being non-zero), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        String statusString =
                                getString((result.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcast = statusString;
                    } else {
                        trackInfoTitle = item.title;

                        shoutcast = "";
                    }

                    // Stream results have no artist, album or year, so those sections are hidden.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the dialog
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the lookup and dialog state and the UI flags that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item means a lookup was running, and onCreate uses its presence to force a
        // fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open and its scroll view is found.
        // Otherwise no key is written, and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The text fields are saved even when no dialog is open, so a later showDialog finds them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Spinner and refresh flags are saved, so onCreateOptionsMenu can show the right items
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466018_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the views and restores saved state, then chooses how the playlist is obtained. The
     * broadcast manager must be set first, because onStart registers receivers on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466018_activity_title);

        // Inflates the control layout into the stub, and hides the stub if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated layout keeps the id from its own XML rather than one set
            // by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons found here are cached for updatePlayPauseButtons, and each control reports
        // to onClick.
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
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an app-name id not yet resolved.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Becomes true when a lookup was running at save time.
        boolean gettingTrackInfo = false;

        // Restores the fields onSaveInstanceState wrote. A saved title is shown at once, before
        // the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a lookup was in progress.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 when the intent has no AutoPlayTrack extra.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is still loading, no new load starts; its broadcasts deliver the list.
        if (!Audio466018_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio466018_track_types, R.array.Audio466018_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored dialog or lookup forces a load with a maximum age of 0 instead of one
                // day. 86400000 ms is 24 hours.
                boolean forcedPlaylistLoad = showingTrackInfo || gettingTrackInfo;

                loadPlaylist(forcedPlaylistLoad ? 0L : 86400000L);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // with the stored modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key expandPlaylist uses.
                builder.key = "Audio466018/playlist_32";

                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio466018_track_files, R.array.Audio466018_track_titles, R.array.Audio466018_track_descriptions, R.array.Audio466018_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // Expandable status is computed again only on a fresh start; after recreation the
            // restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio466018_track_types, R.array.Audio466018_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while the manager is expanding.
            if (Audio466018_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adView);

        // Get the current display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passes -1 so that the colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, checks the manager's saved status when the activity comes back from
     * being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio466018_PlaylistManager.readStatus(this);

            // An EXPANDED status triggers a fresh expansion, and SAVED reloads the file with a
            // one-day maximum age. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes this activity and "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Adds the share action when enabled, and keeps the refresh item only for lists that can be
     * refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With the item now present, a spinner requested earlier is started.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // The field is set to null, so later spinner calls only record the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar menu. Items that leave consume false are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consume = false;
        Intent intent = null;
        ShuffleMode shuffleMode;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, so the refreshed list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;

            case R.id.share:
                String text = "";

                // Share prefers the service's current track, then this list's current track, then
                // the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared. For example, "Song" gives
                    // listening_to formatted with "Song".
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    // A remote item's uri is appended after a space.
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        String url = item.uri;

                        if (text.length() > 0)
                            text += " ";

                        text += url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track and this list has a current index.
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // Falls back to the app's name when both sources gave nothing.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);

                consume = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;

            // The shuffle entries pass no feedback, so no toast appears.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;

            // The repeat entries act, and consume the event, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.OFF;

                    setRepeatMode(newMode, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(newMode, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(newMode, null);
                    consume = true;
                }
                break;

            default:
                break;
        }

        return consume ||
                super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, and resets retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }


    /**
     * Shared with CacheSyncTask, which reads the adapter from it to redraw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The item id of each entry is the row position, which onContextItemSelected reads back as the
     * track index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int adapterPosition) {
        // A position outside the list adds nothing.
        if ((playlist != null) && playlist.isValidIndex(adapterPosition)) {
            final AudioItem item = playlist.getItem(adapterPosition);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check setRingtone makes.
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored.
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
     * Moves this list to the row and asks the service to play it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which shows the same list. A null item stops here,
        // after the cursor has moved.
        PlaylistAdapter recycler = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (recycler != null) ? (AudioItem) recycler.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // The service receives this list on every play, replacing any other list it held.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so that the next refresh looks the title view up again.
                titleView = null;

                // If not yet bound, binds with the play intent and lets onServiceConnected refresh
                // the UI; otherwise refreshes now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else
                    refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing the age limit in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.action.LOAD", null, this, Audio466018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466018_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the resource arrays and save it. The result arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466018_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio466018/playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Sets a seed list with this screen's key, modes and owner before the service starts, so
        // the expansion builds on it.
        Audio466018_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466018_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466018_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466018_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466018_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio466018_playlist.json");
        // Makes the manager write the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Spins until the receiver stops the spinner on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, together
     * with the player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Stored in the activity's own preferences, beside listIndex.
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
     * False while the cache service is unbound or the name is null or empty; otherwise it checks
     * the file on disk.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles each row's cache entry with the files on disk, the cache settings and the
     * service's playback state. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, CacheItem, Object> {
        Audio466018 activity;

        /**
         * Reads activity fields from the background thread and checks isCancelled between rows, so
         * onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Local snapshot used for the null check. The loop itself reads activity.playlist.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            AudioCacheService cache = activity.audioCacheService;
            if ((playlist != null) && (cache != null)) {
                // The settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean listsEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // so no row matches the service's track.
                    AudioItem serviceItem = listsEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The row count is read once, before the loop.
                    int max = activity.playlist.size();

                    for (int i = 0; (i < max) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Is this an item we're managing?
                        if (item != null) {
                            String url = item.uri;
                            // Matches the row against the service's current item, or against
                            // AudioItem.empty() when the lists differ.
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // Only rows the cache already knows are reconciled here; the
                            // playback-state step below applies to every row.
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);

                                // Is this item cached?
                                if (cacheItem.pinned) {
                                    // A cached flag survives only with caching enabled and the
                                    // file present.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        // A pinned entry loses its pin when caching is off or its
                                        // file is gone.
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // Is this item downloaded?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded entry is pinned when its file is present,
                                        // or reset to NONE otherwise. For example, a downloaded
                                        // file that was deleted becomes NONE.
                                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            cache.setItemFlag(url, true);
                                        } else {
                                            cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The state is read from the CacheItem fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading once auto download is enabled,
                                // except live streams and non-downloadable items.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queued rows start downloading only when auto-download is on,
                                    // and never for live streams or items that cannot be
                                    // downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cache.downloadFile(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked as playing or streaming that is not the
                                    // service's track is set to STOPPED.
                                    if (!listsEqual || !isServiceItem) {
                                        cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's own row takes STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves the row as it is.
                            if (listsEqual && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    cache.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and download reconciliation
                    // runs; there are no playback states and no auto-download.
                    int max = activity.playlist.size();

                    for (int i = 0; (i < max) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        // Is this an item we're managing?
                        if (item != null) {
                            String url = item.uri;

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);

                                // Is this item cached?
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // Is this item downloaded?
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            cache.setItemFlag(url, true);
                                        } else {
                                            cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed as Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * Runs on the main thread and redraws the rows only if the run changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Also skips the redraw when the recycler view is gone.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // No-op.
        }
    }

}
