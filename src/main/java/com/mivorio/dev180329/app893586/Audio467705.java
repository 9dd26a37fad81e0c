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

public class Audio467705 extends MivorioActivity
		implements
            View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys for the saved-instance bundle; onSaveInstanceState writes them and onCreate reads them
	 * back, so a renamed key must change in both places or the track-info dialog, the refresh
	 * flags and the expandable flag reset after recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
	 * fills it, and preparing DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to continue a
	 * pending ringtone, notification or alarm assignment.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean sFirstLaunch = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and the share paths
     * use it to get the app name when the share text would otherwise be empty.
     */
    int appId = -1;
	/**
	 * Last text given to setTrackTitle, even when no title view was found; it is saved across
	 * recreation and compared with the no_track string to decide whether a newer title may replace
	 * it.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Item whose metadata is being fetched; it is set before DIALOG_GETTING_TRACK_INFO is shown,
	 * read in onPrepareDialog, and cleared when the info is shown or the fetch is cancelled, and
	 * it is saved in the bundle so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * Pending sound type (1 ringtone, 2 notification, 3 alarm) and row index, kept across the
	 * write-settings screen, the confirm dialogs and the runtime permission request; -1 in either
	 * means nothing is pending, and the type also serves as the permission request code.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last live stream whose stream-info fetch gave null or empty info;
	 * hasChangedStatus compares against it so that stream shows empty info at once instead of
	 * being fetched again.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors, which onCreate calls with -1, so the initial
	 * value matters only for code that runs before that call.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * bindingRequested stops onStart from issuing a second bindService while a bind is
	 * outstanding; onStop clears both flags after unbinding so the next start binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Each flag gates both the entry added in onCreateContextMenu and its handling in
	 * onContextItemSelected, so a disabled flag blocks the action even for a menu item added
	 * elsewhere.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility applied on the next blink tick; it flips after every tick, so the label
	 * alternates between hidden and shown.
	 */
	private boolean blinkVisible = false;
	/**
	 * Row index to start from the launching intent's "AutoPlayTrack" extra, -1 for none;
	 * onServiceConnected or refreshList consumes it, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * True when the track resources describe a playlist that the manager service must expand; it
	 * then drives loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when this instance is handing over to a configuration-change replacement; the file-info
	 * callback then drops its result, and onPause resets it.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending records a startRefresh that came before the options menu existed, and
	 * onCreateOptionsMenu replays it; needsRefresh keeps the refresh action in the menu.
	 */
	private boolean refreshPending;
	private boolean needsRefresh;
	/**
	 * Created when the activity is constructed, so it posts to the main thread; task callbacks use
	 * it to switch dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader trackInfoLoader;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content of the track-info dialog, kept in fields rather than in the view so onPrepareDialog
	 * can refill a dialog rebuilt after recreation; trackInfoScrollY restores the description's
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service instance out of the binder, refreshes the player bar, resumes blinking
		// when this playlist is paused, then reconciles the two playlists before any auto-play, so
		// the index played refers to the list the service actually holds.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && serviceHasThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this activity's playlist and
				// told not to auto-resume from a stored position.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
				// A track from the intent takes priority over autoPlayFirst; both are consumed
				// here so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are refreshed after the connection because getShuffleMode and
			// getRepeatMode can fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The cache files are set before CacheSyncTask starts, because the task reads
		// activity.audioCacheService and the cache entries from its background thread; it is
		// created afresh on each connection and cancelled in onStop.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio467705_cache.dat");
			cacheSyncTask = new CacheSyncTask(Audio467705.this);
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The loader is dropped together with the connection.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	
	// Toggles the current time label to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on every tick of the timer; blinkVisible starts false, so the first tick hides the
		// current-time label and the second shows it again.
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
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the uri for
	 * remote items, and uses the uri alone when there is no title; e.g. title "Song", no album,
	 * artist "A", year "1999" gives "Song (A, 1999)", which is then placed in the listening_to
	 * string.
	 */
	private String getListeningText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackInfo = title;
				// The brackets are added only when at least one of album, artist or year exists,
				// so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo += " (";
					if (hasAlbum) {
						trackInfo += album;
						if (hasArtist) {
							trackInfo += ", " + artist;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasArtist) {
						trackInfo += artist;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				// A remote item's uri follows the title after one space so the shared text carries
				// a playable link.
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}
	
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second and reposts itself only while the service reports
		// playing, so the chain ends by itself after pause or stop; a position of -1 shows as
		// 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private void applyWithStoragePermission(int soundType, int trackIndex) {
		// Records the request first so the dialog, permission and result callbacks can finish it
		// later; if storage permission is missing it asks, showing a rationale dialog first when
		// the system wants one, and otherwise applies the sound at once and clears the pending
		// state.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code comes from the field, which still
										// equals soundType unless another request replaced it
										// while this dialog was open; onRequestPermissionsResult
										// maps the code back to a sound type.
										ActivityCompat.requestPermissions(Audio467705.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Maps the menu's sound types to RingtoneManager constants: 1 ringtone, 2
			// notification, 3 alarm; any other value does nothing but still clears the pending
			// state.
			switch (soundType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingTrackIndex != -1) {
						applyWithStoragePermission(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always replaces the service's playlist with this one, even when the service
				// was playing a different list.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 is used only when there is no playlist; otherwise the playlist's current
				// index is played.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (serviceHasThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (serviceHasThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Setting a sound needs write-settings access first and storage permission second;
				// without the first, the user is sent to the settings screen and onActivityResult
				// resumes from the storage step.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Shares the row's listening text; the app-name text is used only when that text
				// comes back empty.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String content = getListeningText(audioItem);
							if (content.length() == 0) {
								String appName = AppInfo.getAppName(this, appId);
								content = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch that fills the track-info dialog.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Downloads a non-live, downloadable track into the cache with a play intent
				// attached, so playback of that row can start once the cache service has it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate ids from RequestCodes.next() keep the two PendingIntents apart.
						// With an equal request code and an equal intent, the system returns the
						// existing PendingIntent instead of a new one.
						int actionId = RequestCodes.next();
						// The two flags and actionIntent reach the cache service either through
						// download() when bound or as DOWNLOAD intent extras when not.
						boolean isSaveFile = false;
						boolean startPlayback = true;
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playAudioIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
						playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
						playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467705_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
						}
						// The playlist-load intent is wrapped as a PendingIntent and carried
						// inside the play intent, with the playlist id and manager prefix, so the
						// play request can bring back this activity's playlist file.
						Intent loadPlaylistIntent = Audio467705_PlaylistManager.createLoadIntent(this, "Audio467705_playlist.json");
						int pendingId = RequestCodes.next();
						PendingIntent callbackIntent = PendingIntent.getService(this, pendingId, loadPlaylistIntent, 0);
						playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", callbackIntent);
						PendingIntent actionIntent = PendingIntent.getService(this, actionId, playAudioIntent, 0);
						if (actionIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, isSaveFile, startPlayback, actionIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", startPlayback);
								downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", actionIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio467705.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Downloads the file only, with AUTOPLAY false, through the bound service or
				// through a started DOWNLOAD intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; with no binding nothing happens.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			// Both groups play the row through playTrackAt.
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pauses only when the service holds this playlist and the row is its current
				// track; for any other row nothing is sent.
				if (audioService != null) {
					if (playlist != null) {
						boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistMatch && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistMatch && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			case 18:
				// For the current track this seeks to 0 and clears the stored cache progress; for
				// another row only the stored progress is cleared, which needs the cache service,
				// and the list is redrawn only when something changed.
				if (audioService != null) {
					if (playlist != null) {
						boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						if (playlistMatch && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy through the bound service, or through a started DELETE
				// intent when not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the player bar, wires its buttons, sets up the list, restores the dialog and
		// refresh state, then picks the playlist source; the services are not bound yet, so
		// auto-play waits for onServiceConnected or refreshList.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio467705_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View layout = viewStub.inflate();
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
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
		// The layout must contain the recycler; it is used without a null check here and in many
		// handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
			appId = AppInfo.getAppNameId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog contents and flags saved in onSaveInstanceState; a saved pendingItem
		// means a metadata fetch was running and is started again when its progress dialog is
		// prepared.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = pendingItem != null;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayFirst is reset on every create, so only an explicit AutoPlayTrack extra starts
		// playback.
		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is requested from its saved file and
		// arrives through PlaylistManagerReceiver; otherwise it is built at once from the resource
		// arrays and shown.
		if (!Audio467705_PlaylistManager.isLoadingOrExpanding(this)) {
			int trackTypesResId = R.array.Audio467705_track_types;
			int trackFilesResId = R.array.Audio467705_track_files;
			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
			if (playlistExpandable) {
				needsRefresh = true;
				// 86400000 ms is one day; while a track-info dialog is showing or being fetched
				// the load passes a maximum age of 0 instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo
						? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio467705/playlist_56";
				trackFilesResId = R.array.Audio467705_track_files;
				int titlesResId = R.array.Audio467705_track_titles;
				int descriptionsResId = R.array.Audio467705_track_descriptions;
				trackTypesResId = R.array.Audio467705_track_types;
				expander = expander.fromResources(this,
						trackFilesResId,
						titlesResId,
						descriptionsResId,
						trackTypesResId);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// With the manager busy, a fresh start works out the flags from the resources, and a
			// running expansion shows the refresh spinner until PLAYLIST_EXPANDED or an expansion
			// error arrives.
			if (savedInstanceState == null) {
				int trackTypesResId = R.array.Audio467705_track_types;
				int trackFilesResId = R.array.Audio467705_track_files;
				playlistExpandable = needsRefresh
						= Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
			}
			if (Audio467705_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// -1 means no swatch text color yet, so applyToolbarColors takes the colors from the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				result = dialogBuilder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and discards the
						// dialog, so a later showDialog builds it and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	    getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio467705_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean isSelected = false;
		switch (itemId) {
			case R.id.share:
				String content = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null
							&& title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (content.length() > 0) {
								content += " ";
							}
							content += item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					content = getListeningText(item2);
				}
				if (content.length() == 0) {
					String appName = AppInfo.getAppName(this, appId);
					content = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(sendIntent);
				isSelected = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isSelected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isSelected = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isSelected = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the rebuilt list can scroll
				// back to it in refreshList.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isSelected = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				isSelected = true;
				break;
			case R.id.goto_current_track:
				// This item shows the no-current-track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isSelected = true;
				break;
		}

		return isSelected || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows the track_has_no_title string.
					String title = trackTitle != null && trackTitle.length() > 0
							? trackTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean showArtist = false;
				if (trackArtist != null && trackArtist.length() > 0) {
					showArtist = true;
				}
				if (showArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				boolean showAlbum = false;
				if (trackAlbum != null && trackAlbum.length() > 0) {
					showAlbum = true;
				}
				if (showAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				boolean showYear = false;
				if (trackYear != null && trackYear.length() > 0) {
					showYear = true;
				}
				if (showYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				boolean showShoutcast = false;
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					showShoutcast = true;
				}
				if (showShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				boolean showDescription = false;
				if (trackDescription != null && trackDescription.length() > 0) {
					showDescription = true;
				}
				if (showDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description is laid out;
							// before layout the view has no height to scroll into.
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;
			// Live streams fetch stream info unless the uri matches the last failed stream; other
			// items read tags from an asset descriptor or from a file path.
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (hasChangedStatus(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
							@Override
							public void onStreamInfo(StreamInfo result) {
								if (result == null || result == StreamInfo.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, result);
							}

							// A failed fetch also delivers StreamInfo.empty(), recorded above.
							@Override
							public void onError(String html, int code) {
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Results are discarded while retainingInstance is true, which it is
							// once this instance is being replaced by a configuration change.
							if (retainingInstance) {
								return;
							}
							// A file without tags (null) gives empty fields.
							String title = info != null ? info.title : "";
							String album = info != null ? info.album : "";
							String artist = info != null ? info.artist : "";
							String year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
							trackAlbum = album;
							trackArtist = artist;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Asset paths are relative to the playlist folder when one is set; e.g. folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// A progress dialog with no item (e.g. one restored without a pending fetch) is
				// removed on the next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Audio467705_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
        super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		AudioItem item;

		super.onSaveInstanceState(saveBundle);
		item = pendingItem;
		if (item != null) {
			saveBundle.putParcelable(GETTING_TRACK_INFO, item);
		}
		saveBundle.putString(LAST_BAD_7_HTML, lastBadHtml);
		saveBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		saveBundle.putString(TRACK_INFO_TITLE, trackTitle);
		saveBundle.putString(TRACK_INFO_ALBUM, trackAlbum);
		saveBundle.putString(TRACK_INFO_ARTIST, trackArtist);
		saveBundle.putString(TRACK_INFO_YEAR, trackYear);
		saveBundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		saveBundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		saveBundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		saveBundle.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		saveBundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		saveBundle.putString("StatusText", statusText);
	}

	/**
	 * Marks this instance as outgoing because of a configuration change; the file-info callback
	 * then discards its result, and onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; cacheConnection then sets its cache files.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Until the service connects this shows the no-track state; onServiceConnected calls it
		// again with the service set.
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean isBusy = Audio467705_PlaylistManager.isSavingOrExpanding(this);
			if (!isBusy) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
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
		// Cleared so the next updateSeekBar looks the views up again and refreshes the title from
		// the service.
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// Clears the fetch state at once but posts the dialog switch, so callers on a task
		// callback or inside onPrepareDialog do not switch dialogs mid-call.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedStatus(item.uri);
				}
			});
		}
	}

	/**
	 * With stream info the title gets the current song after a blank line, and the shoutcast
	 * section lists status, listeners, peak, maximum and bitrate, one per line; without it only
	 * the item title is kept, and artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo result) {
		String shoutcastInfo;
		// The result of StreamInfo.empty() is compared by reference, and that case takes the same
		// branch as null.
		if (result != null && result != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = result.getSongTitle().length() > 0
					? item.title + separator + separator + result.getSongTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastInfo = "";
		}
		trackShoutcast = shoutcastInfo;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	// Points the audio service at the newly loaded playlist, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist that is neither the activity's current playlist nor the same playlist
		// as the new one is left alone; in every other case the new playlist goes to the service,
		// with its current index and player state carried over when available.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if it still points at the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item and then by uri, and -1 leaves the new index unchanged.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private boolean isCachedFilePresent(String path) {
		// False when the cache service is unbound or the path is empty; otherwise the cache
		// service maps the name to a file, which must exist.
		AudioCacheService service = audioCacheService;
		return service != null && path != null && path.length() > 0
				&& new File(service.getItemPath(path)).exists();
	}

	private boolean hasChangedStatus(String uri) {
		// True for any non-null uri other than the last failed stream; a null uri gives false, so
		// no fetch is started for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void refreshList() {
		// Creates the adapter once and afterwards only swaps its playlist, then restores the
		// scroll position; auto-play starts only when the service is stopped, or paused on a
		// different playlist, so it never interrupts this playlist.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467705));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !isSame); autoPlayTrack is consumed even
				// when playback was not started.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this activity's playlist, so music from another list
		// keeps the play button; exactly one of the two buttons is visible.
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void playTrackAt(int index) {
		// The item comes from the adapter, so nothing plays before refreshList has set one or
		// without a service instance; the whole playlist is handed over with the index to start.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
				startService(startIntent);
				// Cleared so the next updateSeekBar replaces the title with the new track's text.
				titleView = null;
				// If the connection dropped while a service instance is still held, binding again
				// with the play intent restores it, and onServiceConnected then refreshes the bar.
				if (!serviceBound) {
					bindingRequested = true;
					bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private void updateSeekBar() {
		// Without a service or with another playlist playing, the bar is reset to a disabled
		// no-track state; otherwise it is filled from the service and polling starts if playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !serviceHasThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, nothing was shown
					// yet, or the no-track text is showing, so an error message set by the
					// receiver stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String time = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
					pos = audioService.getDuration();
					time = "0:00";
					if (pos != -1) {
						time = TimeFormatter.format(pos);
					}
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call; a user drag seeks only when the service
				// holds this playlist, while the time label follows the thumb either way.
				SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (serviceHasThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String time = TimeFormatter.format(progress);
								setCurrentTime(time);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(seekbarListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void stopBlinking() {
		// Nothing happens until the current-time label has been looked up, and the label is left
		// visible after stopping.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so onSaveInstanceState and later
		// title checks still see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode gives null only when getPrefs does, and a missing stored value defaults
		// to OFF, so the playlist and service fallbacks apply only in that null case.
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
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: stored value, then the playlist's mode, then the service's,
		// then SEQUENTIAL.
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

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void savePlaylist() {
		// The playlist is handed over through a static setter before the SAVE intent starts, and
		// the manager writes it to the named JSON file.
		Intent saveIntent = new Intent("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.action.SAVE", null, this, Audio467705_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467705_playlist.json");
		Audio467705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat = null;
		if (prefs != null) {
			String savedValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeat = Playlist.RepeatMode.valueOf(savedValue);
		}
		
		return repeat;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffle = null;
		if (prefs != null) {
			String savedValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffle = Playlist.ShuffleMode.valueOf(savedValue);
		}
		
		return shuffle;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL sets the shuffle icon in accentColor; SHUFFLE keeps the current drawable and
		// tints it iconColor.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in iconColor,
		// and ALL_TRACKS the repeat icon ending with iconColor in SRC_IN mode.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Sets the mode on the local and service playlists, persists it with a synchronous commit,
		// and toasts only when a message is given, so the options-menu path changes modes
		// silently.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean changed = true;
				if (playlist != null) {
					// When the service holds the same instance the order already matches after the
					// local shuffle, so it is not shuffled twice; a separate copy is shuffled on
					// its own.
					changed = !audioPlaylist.hasSameOrder(playlist);
				}
				if (changed) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service gets the mode through its setter and the local playlist through its field;
		// both are updated so whichever list plays next follows it.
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void showToast(String message) {
		// One Toast is reused, so quick repeated taps replace the text instead of queuing several
		// toasts.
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

	private void expandPlaylist() {
		// Hands the manager a playlist carrying the key, source, modes and owner class, sends the
		// resource array ids as extras with a request to save after expanding, and shows the
		// spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent expandIntent = new Intent("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467705_PlaylistManager.class);
		String playlistId = "Audio467705/playlist_56";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();

		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio467705_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467705_track_files);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467705_track_titles);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467705_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467705_track_types);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467705_playlist.json");
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}
	
	private void requestPlaylistLoad(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand instead; the maximum age travels as MAX_AGE_MILLISECS.
		Intent loadIntent = new Intent("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.action.LOAD", null, this, Audio467705_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467705_playlist.json");
		loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private void restoreListPosition() {
		// Reads the activity's own preferences file, not the one getPrefs opens; with no saved
		// value it scrolls to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		// No completely visible row gives NO_POSITION, stored as 0; the player state and current
		// index are stored with it when a playlist exists.
		int firstVisible;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean serviceHasThisPlaylist() {
		// The common test for whether this activity controls playback: a service exists and its
		// playlist is the same playlist as the local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install time, so the check
		// passes.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private boolean hasPhoneService() {
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE hides the
		// ringtone entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}
	
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// Keeps the request pending, then opens the system write-settings screen for this package
		// on OK; cancel or back clears it.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		        new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		        		switch (which) {
		        			case DialogInterface.BUTTON_POSITIVE:
		        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        	            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
		        	            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
		        				break;
		        			case DialogInterface.BUTTON_NEGATIVE:
		        			default:
		    					pendingSoundType = -1;
		    					pendingTrackIndex = -1;
		        		}
		        	}
		        }, new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
    					pendingSoundType = -1;
    					pendingTrackIndex = -1;
		        	}
		        });
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}
	
	private void setAsSound(int index, int ringtoneType) {
		// Checks in order that storage is mounted, a playlist exists, the index is valid, the
		// track is not a live stream and, for a ringtone, that a phone radio exists, then starts
		// SetRingtoneService with the item, folder and type; any failed check shows one error
		// toast.
		String errorMessage = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(ringtoneType);
						errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
					} else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						} else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
							String audioFolder = playlist.folder;
							ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
							errorMessage = null;
						}
					}
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
		}
		if (errorMessage != null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int typeNameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String typeName = getString(typeNameResId);
		return typeName;
	}
	
	private void startRefresh() {
		// Expands the refresh action view when the menu is ready; otherwise marks it pending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void stopRefresh() {
		// refreshPending is always cleared, so a stop before the menu exists cancels a pending
		// start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
		return isMounted;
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateService is decided against the old playlist, before it is replaced. It is
			// false when no service is bound, which also keeps the setPlaylist call below from
			// running without a service. A loaded playlist is saved again. An expanded one is not,
			// because the expand request asks the manager to save after expanding.
			if ("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The modes are read before replacing the playlist and then applied to the loaded
				// one, so the stored preferences win over what the file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio467705_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// The player bar is refreshed and blinking resumed when this playlist is
					// paused, as in onServiceConnected.
					updateSeekBar();
					if (audioService != null && serviceHasThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio467705_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefresh();
					}
				}
			}
		}
	}
	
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
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // Stopped resets the bar to 0:00 and clears the title unless it already
                        // shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
				        stopBlinking();
				        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					        setTrackTitle("");
                        }
                        break;
                    // Paused starts blinking the current time; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
				        if (blinkTimer != null) {
				        	blinkTimer.start();
                        }
                        break;
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows can show the new playback
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string; with the service stopped, a
                // non-placeholder title is cleared instead.
                String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				// The service's error message is shown in the title until a later title update
				// replaces it.
				String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Holds the activity and reads its playlist and services from the background thread.
		 */
		Audio467705 activity;
		
		private CacheSyncTask(Audio467705 activity) {
			this.activity = activity;
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			// With a service, pinned entries lose the pin when caching is off or the file is gone,
			// downloaded entries are pinned or reset to NONE, queued ones are downloaded when
			// auto-download is on, stale PLAYING or STREAMING rows become STOPPED, and the current
			// track gets PLAYING, STREAMING or PAUSED; without a service only the pin step runs.
			boolean modified = false;
			AudioCacheService cache = activity.audioCacheService;
			if (activity.playlist != null && cache != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist, sameAsService alone keeps every row
					// out of the current-track handling below.
					boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (cache.containsItem(uri)) {
							CacheItem cacheItem = cache.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									cache.setItemFlag(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									cache.setItemFlag(uri, true);
								} else {
									cache.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cache.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!sameAsService || !isCurrent)) {
								cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// Only the service's current track of this playlist gets a playback state
						// from the service.
						if (!sameAsService || !isCurrent) {
							continue;
						}
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						} else if (activity.audioService.isPaused()) {
							cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cache.containsItem(uri)) {
							CacheItem cacheItem = cache.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								cache.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									cache.setItemFlag(uri, true);
								} else {
									cache.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}
			return modified;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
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
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTextColor);
	}

	/**
	 * Play, pause, previous, next and the title and time labels take iconColor; the shuffle and
	 * repeat indicators take accentColor. accentColor equals iconColor when the toolbar theme has
	 * no style. If textColor is -1 and no toolbar style exists, iconColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
				iconColor = textColor;
			}
		} else {
			iconColor = textColor;
		}
		accentColor = iconColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), iconColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackLabel = (TextView) findViewById(R.id.track_title);
		if (trackLabel != null) {
			trackLabel.setTextColor(iconColor);
		}
		TextView timeLabel = (TextView) findViewById(R.id.time_current);
		if (timeLabel != null) {
			timeLabel.setTextColor(iconColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(iconColor);
		}
	}
}
