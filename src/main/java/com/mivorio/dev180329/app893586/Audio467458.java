/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls, and drives a bound
 * AudioService and AudioCacheService through start intents and direct calls. The playlist is
 * either built directly from array resources or, when expandable, loaded or expanded by
 * Audio467458_PlaylistManager; its broadcasts make the activity adopt the manager's current
 * playlist, reconcile it with the service's playlist and refresh the list. Playback changes come
 * back as local broadcasts that update the seek bar, times, title and play/pause buttons, but only
 * while the service holds this activity's playlist. Shuffle and repeat modes are stored in shared
 * preferences, and the stored values win over the playlist's and the service's. A row's context
 * menu offers track details, setting the track as ringtone, notification or alarm sound after a
 * write-settings and storage permission flow, sharing and cache actions. Both services and all
 * receivers are bound and registered in onStart and released in onStop.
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

public class Audio467458 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Only getEventName reads this; it lowercases it and appends "_event", giving "audio_event".
	 */
	private static final String APP_NAME = "Audio";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; the saved list
	 * position goes to getPreferences instead, which is a separate per-activity file.
	 */
	private static final String APP_PREFS = "com.mivorio.dev180329.app893586.AudioActivity";
	/**
	 * Keys under which setRepeatMode and setShuffleMode store the enum name() and
	 * getSavedRepeatMode and getSavedShuffleMode read it back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Stays -1 until onCreate asks AppInfo for the id; both share actions pass it to
	 * AppInfo.getAppName to build the fallback message.
	 */
	int appId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * prompt or the write-settings screen is open; -1 in both means nothing is pending, and each
	 * outcome resets the pair together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused; later calls only replace its text.
	 */
	private Toast toast = null;
	/**
	 * Both colours start as the same translucent white; applyTheme replaces them, activeColor for
	 * controls and text and inactiveColor for the shuffle and repeat indicators while their mode
	 * is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved with the
	 * instance state and compared with the no_track string to decide whether a service title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding marks that bindService was
	 * already called, so onStart does not bind a second time. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the context menu entries and the toolbar share action; the ringtone entry
	 * additionally needs isPhoneDevice.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Colour received in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int swatchColor;
	/**
	 * Flipped on every BlinkTimer tick; starting from false, the first tick hides the current time
	 * and the next one shows it again.
	 */
	private boolean blinkVisible = false;

	/**
	 * Looked up lazily with findViewById; titleView and seekBar are set back to null in onStop
	 * (titleView also in playTrack), so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * where dialogs can be removed and shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once by onServiceConnected or refreshList, whichever finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Contents of the track info dialog (dialog 2), filled by fillTrackInfo or the file tag
	 * callback, saved in onSaveInstanceState and restored in onCreate so the dialog can be shown
	 * again after recreation; trackInfoScrollY keeps its scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (dialog 3) is up;
	 * onPrepareDialog reads it, and the fetch callbacks and cancellation set it back to null.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Uri of the last live stream whose status could not be fetched (onError may also store its
	 * html argument); isDifferentFromLastBad compares against it so that stream is not queried
	 * again. Volatile because the fetch callbacks may write it from the task's thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog is meant to be shown; cleared by its OK button or by
	 * cancel. In onCreate a true value makes the playlist load with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * View inflated once for dialog 2 and filled in onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * The three receivers are registered with localBroadcastManager in onStart only while null,
	 * and unregistered and set to null in onStop, so each start and stop pair registers them once.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The list this activity shows; after onServiceConnected or a playlist broadcast it can be the
	 * very object the service plays.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder's serviceReference in onServiceConnected and checked for null before
	 * use; onDestroy drops it.
	 */
	private AudioService audioService;
	/**
	 * Set from the return value of bindService in onStart and again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * True when the track arrays mark the playlist as expandable; it is then loaded, expanded and
	 * saved through Audio467458_PlaylistManager instead of being built from resources in onCreate.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks refreshList or onServiceConnected to start track 0; onCreate sets it false and each of
	 * those clears it after acting.
	 */
	private boolean needsAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Options menu refresh item whose action view is expanded as the refresh animation; null while
	 * the menu has not been created or lacks the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshAnimation runs before refreshItem exists, so onCreateOptionsMenu can
	 * start the animation once the item is there; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Links the activity to AudioService: on connection the controls are refreshed, the activity's
	 * and the service's playlists are reconciled and any pending auto-play runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service paused on this playlist starts the blinking time, as the Paused broadcast
			// does.
			if (audioService != null && serviceHasThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// A service with no playlist or an empty one takes ours; a service holding the same
			// playlist (isSamePlaylist) lends us its instance so the current index and state are
			// shared, and the adapter is pointed at it; a service playing another playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A specific auto-play track takes precedence over needsAutoPlay; both are cleared
				// afterwards so auto-play happens once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
			// The indicators are refreshed after the playlist may have been swapped, using the
			// resolved modes.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Links the activity to AudioCacheService; on connection it sets the current cache file,
	 * merges the activity's own cache file and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio467458_cache.dat");
			// The task reads activity.audioCacheService, so it is started only after that field
			// has been set; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio467458.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Toggles the current time view so it blinks while playback is paused; BlinkTimer is started
	 * on the Paused state and stopped through stopBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and time in step while playing: each run reads the position and reposts
	 * itself one second later as long as the service reports playing. A missing service, a seekBar
	 * cleared by onStop or halted playback ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				// -1 means the service has no position; the SeekBar clamps it to its minimum and
				// the label shows 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: title, then the non-empty album, artist and year in
	 * parentheses, then the uri for downloadable items. Example: title "Song", album "Live", no
	 * artist, year "1999", downloadable uri "u" gives "Song (Live, 1999) u", wrapped in the
	 * listening_to string.
	 */
	private String formatListeningTo(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackName = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", ", so album and artist alone yield "(Live,
				// Band)" and a year alone yields "(1999)".
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (item.isDownloadable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, whether or not the item is downloadable.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, leaves trackName empty but still wrapped
		// in listening_to.
		String message = getString(R.string.listening_to, trackName);
		return message;
	}

	/**
	 * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
	 * setTrackAsSound. requestCode 1, 2 or 3 picks ringtone, notification or alarm, and doubles as
	 * the permission request code so onRequestPermissionsResult can tell the sound type.
	 */
	private void setSoundWithStoragePermission(int requestCode, int trackIndex) {
		// Stored first because the rationale dialog and onRequestPermissionsResult run later and
		// read the pending pair.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it again.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes this listener for both buttons, so only
						// BUTTON_POSITIVE requests the permission and Cancel drops the pending
						// request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio467458.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// The back key or a touch outside the dialog also drops the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// onRequestPermissionsResult will be called when the user responds
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already granted, so act at once; a code other than 1 to 3 sets nothing
			// but still clears the pending pair.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to LOAD the saved json playlist if it is no older than
	 * refreshLimit milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED for
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long refreshLimit) {
		Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.LOAD", null, this,
				Audio467458_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467458_playlist.json");
		startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshLimit);
		startService(startIntent);
	}

	/**
	 * StreamInfo.empty() is compared by reference. Artist, album and year are always cleared, so
	 * those rows stay hidden in the dialog.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamInfo trackResult) {
		String shoutcast;
		// Null takes the same branch as the shared empty instance: item title only and no status
		// section.
		if (trackResult != null && trackResult != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			String title = trackResult.getSongTitle();
			// A non-empty song title is put below the item title after a blank line, e.g. "Radio
			// One", blank line, "Current Song".
			if (title.length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + trackResult.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// Status section: online or offline (a non-zero status picks online), current and
			// unique listeners, peak, maximum and bitrate, one per line with no separator after
			// the last.
			shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
			shoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newline;
			shoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline;
			shoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline;
			shoutcast += getString(R.string.metadata_bitrate, trackResult.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the stream listener, and directly for a stream that failed before; it clears the
	 * fetch state at once, then on the main thread removes the progress dialog, fills the fields,
	 * resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo trackResult) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shows the shuffle state by colour: SHUFFLE tints the current drawable with activeColor,
	 * while SEQUENTIAL and any other mode reset the shuffle icon in inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's, updates the indicator,
	 * persists the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service list already has the activity list's order, for instance
				// because both are one object that was just shuffled, hasSameOrder holds and it is
				// not shuffled again; with no activity playlist the service list is shuffled.
				boolean shouldShuffle = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
				if (shouldShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit() writes the preference before returning.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// Options menu selections pass null and show no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon tinted active; OFF
	 * and any other mode use the plain icon tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to the activity's playlist, updates the indicator
	 * and persists the mode name; a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds a confirmation dialog whose OK and Cancel buttons share one listener, so callers tell
	 * them apart by the which argument; the back key or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, buttonListener);
		builder.setNegativeButton(android.R.string.cancel, buttonListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows either Play or Pause. Playback counts only while the service's playlist is this
	 * activity's, so another list's playback leaves Play visible.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && serviceHasThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for that name exists; CacheSyncTask uses it to check downloaded items.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri other than the last failed one, in which case onPrepareDialog
	 * queries the stream again instead of showing details without status.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound when WRITE_SETTINGS is not granted: after confirmation it
	 * opens the system screen that allows it for this app's package, with request code 50 so
	 * onActivityResult continues with the storage step.
	 */
	private void setSoundWithSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the playing track. If the
	 * service's playlist is not equal to the activity's but is the same playlist, the service's
	 * current track is located in the new list: first by the service's own index when that item
	 * still matches, then by an equal item, then by uri. Example: the service plays uri X at index
	 * 4 and the new list has X at 6, so 6 becomes current. A service playing an unrelated playlist
	 * is left untouched.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// find the track the service is playing in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its playlist still holds the playing
					// item at that index.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// No match (-1) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied into the new list, also when the
				// playlists are equal and no index was remapped.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Shows the text in the shared toast; null or empty text shows nothing.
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
	 * Colours the player controls. rgb -1 means take the primary colour of the theme named by the
	 * toolbar_theme attribute; if that attribute resolves to 0, activeColor keeps its previous
	 * value. inactiveColor becomes the theme's secondary colour for activeColor, or activeColor
	 * itself without a theme. Called with -1 from onCreate and with the app colour from
	 * onToolbarSwatchReady.
	 */
	private void applyTheme(int rgb) {
		int defaultThemeRef;

		if (rgb == -1) {
			defaultThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (defaultThemeRef != 0) {
				rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultThemeRef));
				activeColor = rgb;
			}
		}
		else {
			activeColor = rgb;
		}
		inactiveColor = activeColor;
		defaultThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (defaultThemeRef != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultThemeRef), activeColor);
		}

		ImageView v;
		TextView t;

		v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(activeColor);
		}

		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in inactiveColor here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint when their mode is on.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream and, for ringtones, a phone device; each failure shows a toast and stops. Then
	 * SetRingtoneService is started with the item, the playlist folder and the ringtone type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			int stringResource = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(stringResource, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			boolean valid = playlist.isValidIndex(trackIndex);
			AudioItem sourceAudioItem = valid ? playlist.getItem(trackIndex) : null;
			if (sourceAudioItem != null) {
				if (sourceAudioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", sourceAudioItem);
				intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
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
	 * Looks the view up on first use and skips silently when the layout has none; setTotalTimeText
	 * below works the same way.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts one track through the service. The activity's playlist gets its current index first,
	 * so the service receives it via setPlaylist; the adapter lookup doubles as the index check,
	 * and a missing item or an unknown service makes the call do nothing.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Cleared so that setTrackTitle looks the view up again.
			titleView = null;
			// Not bound yet: bind with the same intent and let onServiceConnected refresh the
			// controls; otherwise refresh them now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even without a view, so it is still saved with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static String getEventName() {
		return APP_NAME.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResource = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResource);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track array resources and save it
	 * afterwards. The builder fixes the key, source, resolved modes and owner class before the
	 * EXPAND intent is sent; the refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent updateIntent = new Intent("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio467458_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio467458/playlist_61";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio467458_PlaylistManager.setCurrentPlaylist(builder.build());
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467458_track_files);
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467458_track_titles);
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467458_track_descriptions);
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467458_track_types);
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467458_playlist.json");
		updateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(updateIntent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its playlist
	 * later, then scrolls to the saved row. With a playlist and a service it may run a pending
	 * auto-play, but only when the service is stopped, or paused on another playlist, so ongoing
	 * playback is not interrupted. A pending autoPlayTrack is used up even when it does not play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467458));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (needsAutoPlay) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so return before needsAutoPlay would be cleared.
				return;
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Plays the tapped row; a negative index such as RecyclerView.NO_POSITION is ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry carries its action as the group id and the track
	 * index as the item id, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share. An invalid index gets no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneDevice()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio467458_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes array resource.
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
	 * Delegates to the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by setSoundWithSettingsPermission: with
	 * the permission now granted the pending sound request moves on to the storage step, otherwise
	 * it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control button handler. Play hands the activity's playlist to the service and starts its
	 * current track (0 without a playlist) with player type 0. Previous and next go through the
	 * service only while it holds this playlist; otherwise just the activity's current index moves
	 * and the list is redrawn. Shuffle toggles between its two modes; repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				if (serviceHasThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.next) {
				if (serviceHasThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Handles context menu entries by group id, with the track index in the item id; an item id of
	 * -1 is not a track entry and goes to the superclass. Handled groups return true even when a
	 * missing playlist or item makes them do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6: // track info
				// The item is remembered and the progress dialog shown; onPrepareDialog then
				// starts the fetch for gettingTrackInfo.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			// Ringtone, notification and alarm share one path: the write-settings check first,
			// then the storage permission, with the group id reused as request code.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(1, trackIndex);
					}
					else {
						setSoundWithSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(2, trackIndex);
					}
					else {
						setSoundWithSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(3, trackIndex);
					}
					else {
						setSoundWithSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Shares the item's formatted text as plain text; an empty text falls back to
			// listening_to with the app name.
			case 4:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							String message = formatListeningTo(item1);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each request code comes from RequestCodes so every track gets its own
						// PendingIntent. With flags 0, an intent equal apart from extras and
						// sharing a request code would return the existing PendingIntent with the
						// old track index.
						int requestCode = RequestCodes.next();
						// The pending play intent carries the track index, player type 0, playlist
						// id, manager prefix, title and a pending LOAD intent for this playlist
						// file, so the download can be followed by playback.
						Playlist playList = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
						if (playList != null) {
							autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playList.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467458_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio467458_PlaylistManager.createLoadIntent(this, "Audio467458_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (pendingIntent != null) {
							// Bound: ask the cache service directly; otherwise start it with a
							// DOWNLOAD intent carrying the uri, the autoplay flag and the pending
							// play intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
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
			// Queues a download without autoplay, directly or through a DOWNLOAD intent when the
			// cache service is not bound.
			case 12: // Download for later
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track in this
			// playlist; they also clear the resume position and auto-resume.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			// The service's current track is sought to 0 and its stored progress reset; any other
			// track only has its stored progress reset, which needs the cache service. The list is
			// redrawn after either.
			case 18: // Reset playback
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = samePlaylist && playlist.isCurrentIndex(trackIndex);
					if (playable) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the offline copy, directly when the cache service is bound, otherwise
			// through a DELETE intent.
			case 19: // Delete offline file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the music controls into their stub, wires the control buttons, restores track info
	 * and menu state, reads the auto-play extra and obtains a playlist. With the manager idle, an
	 * expandable playlist is loaded from its file (the result arrives by broadcast) while a plain
	 * one is built from the array resources and shown at once; with the manager busy, the activity
	 * waits for its broadcast and resumes the refresh animation if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio467458_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep the id of its own root view.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameId(this);
		}

		boolean restoredTrackInfo = false;
		// Restores what onSaveInstanceState stored; key names must match those written there,
		// including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoredTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;

		if (!Audio467458_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio467458_track_types, R.array.Audio467458_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms; while track info is shown or being fetched
				// the age limit is 0 instead.
				long maxAge = showingTrackInfo || restoredTrackInfo ? 0 : 1000 * 60 * 60 * 24; // 1 day
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio467458/playlist_61";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio467458_track_files,
						R.array.Audio467458_track_titles, R.array.Audio467458_track_descriptions, R.array.Audio467458_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = resolveShuffleMode();
				resourceBuilder.repeatMode = resolveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes expandability; after recreation the saved values are
			// kept.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio467458_track_types, R.array.Audio467458_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio467458_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, container);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, built around a view inflated once and filled in
	 * onPrepareDialog; dialog 3 is the indeterminate progress dialog shown while details load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels a running fetch, clears the fetch
					// state and removes the dialog, so the next showDialog(3) creates it afresh.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is placed in the toolbar when showShareAction is set and removed otherwise; the
	 * refresh item stays only while needRefreshAction is set, and an animation requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, container);
	}

	/**
	 * Cancels a running fetch, drops the service reference and stops the blink before the
	 * superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position first so refreshList can restore it after expansion. Share
	 * prefers the service's now playing text, ignoring the no_track placeholder, plus the uri of a
	 * downloadable item; otherwise it formats the activity's current item; an empty result falls
	 * back to the app name. Repeat entries are handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		boolean handled = false;
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		}
		else if (id == R.id.share) {
			String trackName = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isDownloadable()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackName = formatListeningTo(playlist.getCurrentItem());
			}
			String message = trackName;
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The list position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2: each section (artist, album, year, status, description) is shown with its heading
	 * and line only when its text is non-empty, and hidden otherwise; the scroll offset is
	 * restored in a post so it applies after layout. Dialog 3: each showing starts a fetch for
	 * gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							titleView
									.setText(trackInfoTitle != null && trackInfoTitle.length() != 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeaderView != null) {
								artistHeaderView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeaderView != null) {
								artistHeaderView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeaderView != null) {
								albumHeaderView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeaderView != null) {
								albumHeaderView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeaderView != null) {
								yearHeaderView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeaderView != null) {
								yearHeaderView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeaderView != null) {
								shoutcastHeaderView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeaderView != null) {
								shoutcastHeaderView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeaderView != null) {
								descriptionHeaderView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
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
						}
						else {
							if (descriptionHeaderView != null) {
								descriptionHeaderView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					// A live stream is queried with StreamInfoTask unless its uri failed last
					// time, in which case the dialog opens with StreamInfo.empty() and no status
					// section.
					if (audioItem.type.isLiveStream()) {
						if (isDifferentFromLastBad(audioItem.uri)) {
							gettingTrackInfo = audioItem;
							StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
								@Override
								public void onStreamInfo(StreamInfo trackResult) {
									// A null result counts as failure: the uri is recorded so the
									// next request skips the fetch, and the progress dialog is
									// removed on the main thread.
									if (trackResult != null) {
										showTrackInfo(audioItem, trackResult);
									}
									else {
										lastBadHtml = audioItem.uri;
										trackInfoTask = null;
										gettingTrackInfo = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
												}
											});
										}
									}
								}

								// A status page that could not be read (-1) or understood (-3)
								// also records the failing uri.
								@Override
								public void onError(String html, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = html;
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else {
						gettingTrackInfo = audioItem;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackResult) {
								// The file's tags fill artist, album and year.
								if (trackResult != null) {
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoArtist = trackResult.artist;
									trackInfoAlbum = trackResult.album;
									trackInfoYear = trackResult.year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
									return;
								}
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						// Assets are opened under the playlist folder when it is non-empty: folder
						// "tones" and uri "a.mp3" give "tones/a.mp3". An IOException ends the
						// fetch and removes the progress dialog.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String filename = audioItem.uri;
								String folder = playlist.folder;
								String assetName = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							// Any other item is read by FileInfoTask from its uri.
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio467458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithStoragePermission; a grant sets the pending track as the
	 * matching sound, a denial or an empty result does nothing. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Brings an expandable playlist up to date on return: an EXPANDED status expands again, SAVED
	 * reloads with a one-day age limit, other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio467458_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set while the activity is handing over state for recreation; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info state, the fetch item, the last failed stream and the menu flags under
	 * the keys onCreate reads. The scroll offset is taken from the live view only while the dialog
	 * is showing; otherwise no offset is stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent and player type 0 unless already bound or binding,
	 * binds the cache service, registers the three local receivers and refreshes the controls,
	 * which show the no-track state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; cacheServiceConnection then sets its cache files.
		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a bind that fails is tried again on
			// the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views. With seekBar null
	 * the progress loop stops rescheduling itself.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio467458_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatchColor of -1 leaves the controls background as it was; the theme colours are applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyTheme(appColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * MODE_PRIVATE preferences file named by APP_PREFS.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
	 * OFF fallbacks here are reached only when getSharedPreferences returns null;
	 * resolveShuffleMode below follows the same order with SEQUENTIAL.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * A missing key reads as OFF's name; a stored name is turned back into its mode with valueOf.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A missing key reads as SEQUENTIAL's name; a stored name is turned back into its mode with
	 * valueOf.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();

		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition in the activity's own
	 * preferences, 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when there is none) and, with a playlist, its player
	 * state and current index; called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * The check most of the UI code relies on: true only when the service is known and holds the
	 * same playlist as this activity, as judged by isSamePlaylist.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (M) write-settings is granted at install time, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Devices without telephony report PHONE_TYPE_NONE; a missing TelephonyManager counts as a
	 * phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as a progress indicator.
	 */
	private void startRefreshAnimation() {
		// remember to start once the refresh item exists
		startProgressWhenReady = refreshItem != null ? false : true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the refresh action view and cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service; seekBar is looked up on every call. With this
	 * playlist in the service: seek bar enabled, maximum and total time from the duration, a title
	 * from the service only when none is set or it is the placeholder, the current position (-1
	 * shown as 0:00) and the one-second progress loop while playing. Otherwise everything returns
	 * to the no-track state and blinking stops.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// fromUser separates drags from the setProgress calls made by the progress loop
				// and broadcasts, so those never seek. A drag seeks the service only for this
				// playlist, while the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (serviceHasThisPlaylist()) {
								audioService.seekTo(progress);
							}
							Audio467458.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sbar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager as its current playlist before SAVE, so the service
	 * writes this object to the json file.
	 */
	private void savePlaylistFile() {
		Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.SAVE", null, this,
				Audio467458_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467458_playlist.json");
		Audio467458_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Stops blinking and leaves the time visible, since a tick may have hidden it.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and with current playback, in the
	 * background, once per cache service connection. It returns whether any record changed, and
	 * onPostExecute then redraws the list. Both loops stop early when the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio467458 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;
			AudioCacheService cacheService = activity.audioCacheService;
			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the service known each item also gets its play state brought in line;
				// without it only the pinned and downloaded checks run.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() rather than null, so isSameAs gets an item that matches
					// nothing when another playlist is playing.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, len = activity.playlist.size(); i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;

						boolean sameItem = item.isSameAs(playingItem);
						if (cacheService.containsItem(itemUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(itemUri);
							if (cacheItem.pinned) {
								// unflag kept items whose file no longer exists
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									cacheService.setItemFlag(itemUri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// keep downloaded items whose file exists, otherwise reset them
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(itemUri, true);
								}
								else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							// Queued items start downloading when auto-download is on; a PLAYING
							// or STREAMING record for anything but the current item of this
							// playlist becomes STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
								cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The current item gets STREAMING or PLAYING while playing, PAUSED while
						// paused, and keeps its record when stopped.
						if (samePlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							}
							else if (activity.audioService.isPaused()) {
								cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else {
					for (int i = 0, len = activity.playlist.size(); i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;

						if (cacheService.containsItem(itemUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(itemUri);
							if (cacheItem.pinned) {
								// unflag kept items whose file no longer exists
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemFlag(itemUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								// keep downloaded items whose file exists, otherwise reset them
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									cacheService.setItemFlag(itemUri, true);
								}
								else {
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task ran to completion and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean modified = (Boolean) o;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Receives the service's local broadcasts; each one is ignored unless the service holds this
	 * playlist. State changes update buttons, progress, title and blinking, then redraw the list;
	 * position changes move the seek bar; text changes set the title; errors show their message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!serviceHasThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows Pause and resets progress ahead of the first position
					// update.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and clears the title unless it already shows the
					// placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also restarts the progress loop.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					// Paused shows Play and starts blinking the time.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// a stopped player does not show a now playing title
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, apply the resolved repeat and shuffle modes over the file's, reconcile with the
	 * service and refresh the list and indicators; LOADED also saves, refreshes the controls and
	 * resumes blinking for a paused service. NOT_LOADED starts an expansion from resources. An
	 * ERROR with ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so the service is compared with the
				// previous playlist; false without a service or when the service holds another
				// playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist mgrPlaylist = Audio467458_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist mgrPlaylist = Audio467458_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
			}
			else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
