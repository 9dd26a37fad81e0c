/*
 * Runs an audio playlist screen: it builds the track list from resource arrays or a saved JSON
 * copy, shows it in a RecyclerView and controls playback through a bound AudioService, while an
 * AudioCacheService tracks downloads and cached files. onCreate obtains the playlist, either
 * directly or asynchronously through the playlist manager service. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, cancels, unbinds and unregisters.
 * currentPlaylist, audioService and audioCacheService are the shared state, and
 * serviceHasThisPlaylist decides whether playback broadcasts and controls apply here. Context menu
 * items carry an action in their group id and a track position in their item id.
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
 * Acts as the click listener for the transport buttons and as both the row-click and context-menu
 * listener of the PlaylistAdapter; refreshList hands this activity to the adapter for both roles.
 */
public class Audioplayer_1607079627_1ccdc034b8 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentActivityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Background colour of the music controls bar, stored when the toolbar swatch arrives; left
	 * unset when the swatch is -1.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle. Code elsewhere compares it with the no_track string to
	 * decide whether a title may be overwritten, and it is saved as "StatusText" so a recreated
	 * activity shows the same title.
	 */
	private String currentTrackTitle;
	/**
	 * Null until onServiceConnected runs and set back to null in onDestroy, so every use checks it
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart as well as in onServiceConnected, so it
	 * is true while a bind is outstanding and keeps onStart from binding twice.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop; it reads this
	 * activity's fields from its background thread.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled again by onPrepareDialog each time
	 * the dialog is shown.
	 */
	private View trackInfoView;

	//
	// Track Info stuff
	//
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings hold the sections the track info dialog displays. fillStreamTrackInfo
	 * or the TrackInfoCallback fills them, onSaveInstanceState keeps them, and an empty or null
	 * value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value is
	 * parcelled on save, so a recreated activity that shows dialog 3 again starts a new fetch for
	 * it.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it; the completion paths set it to null.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of a stream whose status page yielded no usable info; isChangedHtml compares against it
	 * so the page is not fetched again. Being volatile, a write made on another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays call for expansion by the playlist manager; load, save,
	 * refresh and restart handling all depend on it.
	 */
	private boolean playlistIsExpandable;
	private boolean pendingAutoPlay;
	private boolean isRetainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, kept so the refresh animation can be started and stopped; null before
	 * the menu is built or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation request made before the menu existed, so onCreateOptionsMenu
	 * can replay it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
	 * saved so the dialog state survives rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. It may be the very object the service holds after
	 * onServiceConnected adopts the service's copy, in which case index and mode changes affect
	 * both.
	 */
	private Playlist currentPlaylist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it; used for the app name in the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * pendingRingtoneType and pendingTrackIndex carry a set-as-sound request across the permission
	 * dialog and the system settings screen; -1 means no request, and each outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the visible one instead of
	 * queueing another popup.
	 */
	private Toast toast = null;
	/**
	 * Default ARGB tint for controls, replaced by applyThemeColors; accentColor starts equal to
	 * it.
	 */
	private int foregroundColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and onStop; serviceBindPending marks a bind
	 * in flight so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick, so two ticks make one hidden-and-shown cycle of the current
	 * time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	// Used to determine the app orientation has changed.
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Reconciles the bound service with this screen whenever the audio service connects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder, so this works only for the in-process service
			// bound by this app.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Done first so the seek bar, times and title show the service's state at once.
			refreshPlaybackUi();

			// A service paused on this same playlist makes the current time blink as the pause
			// cue.
			if (audioService != null && serviceHasThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// An empty service simply receives our playlist. If it already holds the same
			// playlist, we adopt the service's instance so the list shows its index and state. A
			// different playlist is left alone, so playback started elsewhere is not replaced.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// Resume position is zeroed and auto-resume turned off so the service starts
					// the adopted playlist afresh.
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit auto-play index wins over pendingAutoPlay, which plays the first
				// track; both requests are cleared so they fire once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Track playlist mode
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both flags are set on connection as well, since onStop tests cacheServiceBound to
			// decide whether to unbind.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// The current cache file is set before this activity's own cache file is merged into
			// it, so the sync task below sees the merged entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audioplayer_1607079627_1ccdc034b8_cache.dat");
			// The task gets a back-reference instead of being a plain inner class; it reads
			// currentPlaylist and both services through it on a background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1607079627_1ccdc034b8.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The service object itself stays assigned until onStop clears it.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick shows or hides the current time view; stopBlinking stops the timer and forces the
	 * view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar to the service position and re-posts itself every 1000 ms only while the
	 * service is playing, so the chain ends on pause or stop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position yet, so the time label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Album, artist and year are appended in parentheses,
	 * joined by commas, skipping empty ones. For example title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)", and a remote item gets a space and its uri appended.
	 * An empty title falls back to the uri alone, and a null item leaves the text empty.
	 */
	private String getNowPlayingText(AudioItem song) {
		String text = "";
		if (song != null) {
			String title = song.title;
			if (title != null && title.length() > 0) {
				String album = song.album;
				String artist = song.artist;
				String year = song.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear)
								title += ", " + year;
						} else {
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}
				text = song.isRemote() ? (title.length() > 0 ? title + " " : title) + song.uri : title;
			}
			else {
				String uri = song.uri;
				if (uri != null && uri.length() > 0)
					text = song.uri;
			}
		}
		// The text is always wrapped in the listening_to format string, so the result is never
		// empty even when the item had nothing to show.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first, then checks external storage write permission. Without it, either
	 * a rationale dialog or a direct permission request follows, using the ringtone type (1, 2 or
	 * 3) as the request code so onRequestPermissionsResult can finish the job. With permission it
	 * sets the sound at once.
	 */
	private void setAudioWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							ActivityCompat.requestPermissions(Audioplayer_1607079627_1ccdc034b8.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
						default:
							// Cancel, or any button other than OK, drops the request so a later
							// result cannot act on stale values.
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			// The pending values stay set here; the permission result callback reads
			// pendingTrackIndex to complete the request.
			return;
		}

		// Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds.
		switch (ringtoneType) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared after a direct attempt; an unknown type simply does nothing.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxPlaylistAge milliseconds; 86400000 is one day. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1607079627_1ccdc034b8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607079627_1ccdc034b8_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Finishes a stream info fetch. The task fields are cleared right away so the progress
	 * dialog's cancel listener no longer acts, and the dialog switch is posted through the handler
	 * so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Always dismiss the progress dialog
					Audioplayer_1607079627_1ccdc034b8.this.removeDialog(3);
					fillStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audioplayer_1607079627_1ccdc034b8.this.showDialog(2);
					Audioplayer_1607079627_1ccdc034b8.this.isChangedHtml(item.uri);
				}
			});
		}
	}

	private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference, so that sentinel is treated like null and
		// only the item's own title is shown.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String crlf = System.getProperty("line.separator");
			// With a current song title, the dialog title becomes the item title, two line breaks
			// and the song, e.g. "Radio X", blank line, "Artist - Song".
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;
			// The stream section lists online or offline (status 0 means offline), current and
			// unique listeners, peak, maximum and bitrate, one per line.
			shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so the dialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows sequential mode in the accent colour and shuffle in the foreground colour; any other
	 * mode resets the icon to the accent tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleColor;

			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleColor = accentColor;
				break;

			case SHUFFLE:
				shuffleColor = foregroundColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist. When both
	 * fields point to one object, the first shuffle already changed its order, hasSameOrder is
	 * then true, and the list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under "PLAYLIST_MODE"; getSavedShuffleMode reads it back
				// with valueOf, so renaming an enum constant breaks stored values.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null to change the mode silently; the shuffle button passes a message.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Picks the repeat icon and tint: OFF keeps the plain icon in the accent colour, ONE_TRACK
	 * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the foreground
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatColor;
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatColor = accentColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatColor = foregroundColor;
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatColor = foregroundColor;
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter while the playlist field is set directly; the
	 * choice is also stored by name under "REPEAT_MODE" for the next launch.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			this.showToast(toastMessage);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the service is playing this screen's playlist; otherwise
	 * play shows. Both buttons are looked up lazily because onStop nulls some cached views.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && serviceHasThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks for the
	 * file at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService cacheService = audioCacheService;
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True unless the uri is the one last recorded as giving no stream info; a null uri counts as
	 * unchanged.
	 */
	private boolean isChangedHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * On Android M and later the user must grant modify-system-settings on a system screen.
	 * Request code 50 brings the result back to onActivityResult, which retries with the pending
	 * values.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the given playlist to the audio service, keeping the playing track selected.
	private void setServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Two playlists that are not equal but are the same playlist need the playing
				// track re-found in the new instance; a different playlist in the service ends the
				// method without touching the service.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; otherwise the item is searched by identity and then by uri, e.g.
					// a reloaded list with the playing uri at row 4 selects 4.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so the list rows show
				// it.
				playlist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist at all; the resume position is reset
			// for the new one.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means take the primary colour of the toolbar theme; if the theme has none,
	 * foregroundColor keeps its previous value. accentColor defaults to the foreground and is
	 * replaced by the theme's secondary colour when a toolbar theme exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.foregroundColor = color;
			}
		}
		else {
			this.foregroundColor = color;
		}
		this.accentColor = this.foregroundColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.foregroundColor);
		}

		// Transport controls, title and times get the foreground tint; only the shuffle and repeat
		// indicators get the accent tint.
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(foregroundColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(foregroundColor);
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(foregroundColor);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live stream, and
	 * telephony when a ringtone is asked for. Each failure shows its own toast; success hands the
	 * item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int position, int whichSound) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;

				if (item != null) {
					//
					// Verify that stream is not live.
					//
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(whichSound)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", whichSound);
						startService(intent);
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
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(whichSound)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Marks the track as current, then starts the service with the play action and index. Starting
	 * the service, not just binding, keeps playback alive after onStop unbinds. recyclerView must
	 * already exist, since the item is read through its adapter.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// An index with no adapter item does nothing beyond moving the playlist's current index.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the cached title view makes refreshPlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;

			if (!serviceBound) {
				//
				// If we're not bound, we'll assume that the refresh will happen
				// when the service connection is completed
				//
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	private void setTrackTitle(String title) {
		currentTrackTitle = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Registers a fresh playlist with the same key, source, modes and owner as the manager's
	 * current playlist, then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1607079627_1ccdc034b8_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audioplayer_1607079627_1ccdc034b8/playlist_21";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1607079627_1ccdc034b8_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1607079627_1ccdc034b8_track_files);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1607079627_1ccdc034b8_track_titles);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1607079627_1ccdc034b8_track_descriptions);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1607079627_1ccdc034b8_track_types);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607079627_1ccdc034b8_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
	 * saved row before handling any auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The row layout is specific to this screen; the activity is passed as both click and
			// context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, currentPlaylist, R.layout.audio_list_row_audioplayer_1607079627_1ccdc034b8));
		}
		else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		restoreScrollPosition();

		// An auto-play request is honoured only while the service is stopped, or paused on a
		// different playlist. Either way it is used up here so it doesn't fire again.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSameAs = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSameAs)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without an explicit index, only a pending request plays the first track.
				if (!pendingAutoPlay)
					return;
				boolean isSameAs = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSameAs)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Shared preferences under a fixed name that hold the shuffle and repeat modes, unlike
	 * getPreferences, which stores this activity's scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode wins. Since a missing key defaults to OFF, the playlist and service fallbacks
	 * run only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restores the first visible row saved by saveListState, or the top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, and the playlist's
	 * player state and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again because onStop clears the cached reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Guard used throughout: the service must exist and hold the same playlist as this screen
	 * before its state is shown or controlled here.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M apps could write settings without asking, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			// Menu isn't built yet; start once the refresh item exists.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. When the service plays this playlist it sets range,
	 * position, times and title, starts the progress updater while playing, and attaches the seek
	 * listener. Otherwise it shows a disabled, zeroed, titleless player and stops blinking.
	 */
	private void refreshPlaybackUi() {
		// Always re-found because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it is the no_track text, so
					// a title set by a broadcast, such as an error message, stays.
					if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Dragging the bar seeks only when the service plays this playlist,
							// but the time label follows the thumb either way.
							if (serviceHasThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Redraws the rows so none keeps a playing marker.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE request
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1607079627_1ccdc034b8_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audioplayer_1607079627_1ccdc034b8_playlist.json");
		Audioplayer_1607079627_1ccdc034b8_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id is the action and its item id the row position, which
		// onContextItemSelected decodes. The ringtone entry also needs telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1607079627_1ccdc034b8_activity_title);
	}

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		// Play hands over the whole playlist and starts at its current index, or index 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist it moves the track itself; otherwise only the
			// local index moves and the rows are redrawn.
			if (serviceHasThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (serviceHasThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes; the repeat button below cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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
		int itemId = item.getItemId();
		// An item id of -1 means the item carries no row position, so the superclass handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
		// gettingTrackInfoItem.
		if (groupId == 6) {
			// Track info
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			// Each sound type first needs the write-settings grant, then storage permission
			// through setAudioWithPermission.
			if (canSetRingtone) {
				if (canWriteSettings())
					setAudioWithPermission(1, itemId);
				else
					requestWriteSettings(1, itemId);
			}
			return true;

		case 2:
			if (canSetNotificationSound) {
				if (canWriteSettings())
					setAudioWithPermission(2, itemId);
				else
					requestWriteSettings(2, itemId);
			}
			return true;

		case 3:
			if (canSetAlarmSound) {
				if (canWriteSettings())
					setAudioWithPermission(3, itemId);
				else
					requestWriteSettings(3, itemId);
			}
			return true;

		case 4:
			if (canShare) {
				Intent sendIntent = null;
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemId);
					if (audioItem != null) {
						String text = getNowPlayingText(audioItem);
						String shareText = text.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			return true;

		// Group 11 downloads a non-live track and plays it once the download is done.
		case 11:
			// Download and play when finished
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Separate request codes from RequestCodes.next keep the play and load
					// PendingIntents from matching each other or older ones, since PendingIntents
					// with equal intents and request codes are shared.
					int requestCode = RequestCodes.next();
					Playlist playlist = currentPlaylist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1607079627_1ccdc034b8_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
					// The load intent rides inside the play intent so the saved playlist can be
					// loaded again before the track plays.
					Intent loadIntent = Audioplayer_1607079627_1ccdc034b8_PlaylistManager.createLoadIntent(this,
							"Audioplayer_1607079627_1ccdc034b8_playlist.json");
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay flag and intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayIntent);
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
			return true;

		case 12:
			// Download
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service the download is requested by intent with
					// autoplay off.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			return true;

		case 13:
			// Cancel download
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			return true;

		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only if the row is the current track of the playlist the service
		// holds.
		case 16:
			// Pause
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:
			// Stop
			if (audioService != null && currentPlaylist != null
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		case 18:
			// Start over from the beginning
			if (audioService != null && currentPlaylist != null) {
				boolean changed = false;
				// For the playing row the service seeks to zero and the cached progress is reset;
				// for other rows only the cached progress is reset, which needs a bound cache
				// service.
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19:
			// Delete the cached file
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemId);
				if (audioItem != null) {
					// Deleting works through a DELETE intent when the cache service is not bound.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Setup order matters: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView, which must exist in the layout, is prepared before any playlist is built,
	 * since refreshList uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1607079627_1ccdc034b8_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing the stub is hidden.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean gettingTrackInfo;
		// Restored state brings back the track info dialog fields, the last bad stream uri, the
		// title and the refresh flags; a saved pending item also counts as a running fetch.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null)
				setTrackTitle(currentTrackTitle);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// pendingAutoPlay is always reset here.
		pendingAutoPlay = false;

		// When the manager is not already loading this playlist, an expandable one is loaded from
		// its saved JSON and a plain one is built at once from the resource arrays. A load in
		// progress is left running, and only its refresh animation is restored.
		if (!Audioplayer_1607079627_1ccdc034b8_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607079627_1ccdc034b8_track_types,
					R.array.Audioplayer_1607079627_1ccdc034b8_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Don't reuse a playlist older than a day unless restoring track info.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audioplayer_1607079627_1ccdc034b8/playlist_21";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_files,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_titles,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_descriptions,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes expandability; after recreation the restored flags
				// are kept.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_types,
						R.array.Audioplayer_1607079627_1ccdc034b8_track_files);
			}
			if (Audioplayer_1607079627_1ccdc034b8_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs: 2 shows track info and 3 shows progress during the fetch;
	 * onPrepareDialog fills both before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			{
				// Progress while track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling acts only while a fetch runs, and removes the dialog so the
						// next fetch builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
							Audioplayer_1607079627_1ccdc034b8.this.removeDialog(3);
						}
					}
				});
				break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item stays as an always-shown action unless disabled. The refresh item is kept
	 * only for an expandable playlist, and a pending refresh animation is replayed once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		//
		// Save refresh menu item for later.
		// Menu may actually be recreated on orientation change, etc.
		//
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps its callback from updating a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This item always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it after the playlist
			// reloads.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
			{
				String text = "";
				// Share text comes from the service's now-playing text plus the uri of a remote
				// item, otherwise from the list's current item, and finally from the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + audioItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = getNowPlayingText(currentPlaylist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items report unhandled, so the superclass also receives them.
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
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the row and track for restoreScrollPosition on the next refresh.
		saveListState();
		isRetainingInstance = false;
	}

	/**
	 * Fills the dialogs before display. Dialog 2 shows each section only when its text is
	 * non-empty. Dialog 3 starts the fetch suited to the item: stream status for live streams,
	 * embedded tags for assets, and a file lookup by uri otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling right away would have no height to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose status page failed before skips the fetch and shows the
					// dialog with only its title and description.
					if (isChangedHtml(item.uri)) {
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								if (streamInfo == null)
									lastBadHtml = item.uri;
								showTrackInfo(item, streamInfo);
							}

							// A status page that could not be read (-1) or understood (-3)
							// marks the uri the same way.
							@Override
							public void onError(String html, int code) {
								if (code == -1 || code == -3)
									lastBadHtml = html;
							}
						});
						metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						metadataTask = null;
						gettingTrackInfoItem = null;
						Audioplayer_1607079627_1ccdc034b8.this.removeDialog(3);
						// With no info, the item's own title is used and album, artist and year
						// are empty, so those sections hide.
						trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Audioplayer_1607079627_1ccdc034b8.this.showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = currentPlaylist.folder;
						// Asset paths are relative to the playlist's folder when it has one, e.g.
						// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									Audioplayer_1607079627_1ccdc034b8.this.removeDialog(3);
									fillStreamTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									Audioplayer_1607079627_1ccdc034b8.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				FileInfoTask remoteTask = new FileInfoTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is simply dismissed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audioplayer_1607079627_1ccdc034b8.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used in setAudioWithPermission; a denial only
		// clears the pending request.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist: status EXPANDED leads to another expansion and SAVED to
	 * a reload of a copy up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audioplayer_1607079627_1ccdc034b8_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records that a configuration change is retaining the instance; onPause clears the
		// flag.
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (gettingTrackInfoItem != null)
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the field
		// keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", currentTrackTitle);
	}

	/**
	 * Binds the audio service with the START action, unless already bound or binding, then binds
	 * the cache service and registers the playback, ringtone and playlist manager receivers. The
	 * receivers are created only when null, so onStop must null them for the next start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; cacheServiceConnection then sets its cache files.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Until the service connects this shows the idle player; onServiceConnected redraws it.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
	 * sync, unbinds both services and unregisters the receivers. Cached views are dropped so they
	 * are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audioplayer_1607079627_1ccdc034b8_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts the blinking again if the track is still paused.
		stopBlinking();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text colour is still applied,
	 * and a text colour of -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles playlist manager results: a loaded or expanded playlist replaces currentPlaylist and
	 * is synced to the service, a missing saved playlist triggers expansion from resources, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean updateService = true;
				// Read as: no service, or a service holding some other playlist, means the service
				// is not updated. The check runs before currentPlaylist is replaced, so it
				// compares against the old list.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audioplayer_1607079627_1ccdc034b8_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					// Saved modes are applied to the loaded playlist so a stored file cannot
					// override the user's choice.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					setServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved again once the modes have been applied to it.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The saved copy was missing or too old, so the playlist is rebuilt from
				// resources.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audioplayer_1607079627_1ccdc034b8_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					setServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// No save follows here because expandPlaylist asked the manager to save after
					// expanding.
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// This condition holds only for the ERROR action; a PLAYLIST_SAVED broadcast does
			// nothing.
			if (!"com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls, ignoring all of them unless the service plays
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!serviceHasThisPlaylist())
				return;

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// On stop a real title is blanked, while the no_track text is kept.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;

				// Pause keeps the position and makes the time blink.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the rows so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				// A stopped service blanks a new text unless no_track is showing; empty text
				// becomes no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& currentTrackTitle != null
							&& !currentTrackTitle.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// This branch runs only for ERROR; the error message becomes the title.
			if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by onServiceConnected before execute; the task reads the playlist and services
		 * through it.
		 */
		Audioplayer_1607079627_1ccdc034b8 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			AudioCacheService cacheService = activity.audioCacheService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only items of the playlist the service holds may keep a playing state;
					// otherwise an empty item is used, so no row counts as current.
					boolean isServicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// isCancelled is checked on every row so the cancel issued in onStop ends the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// A downloaded flag is dropped when caching is off or the file no
								// longer exists.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										cacheService.setItemFlag(uri, true);
									else
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start when auto-download is on. PLAYING or
								// STREAMING is turned into STOPPED on every item except the
								// service's current one.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										cacheService.downloadFile(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache state follows the player: STREAMING or
							// PLAYING while playing, PAUSED when paused. A stopped player leaves
							// it unchanged.
							if (isServicePlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else {
					// With no audio service only the pinned and downloaded flags are checked
					// against the files.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										continue;
									cacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
										cacheService.setItemFlag(uri, true);
									else
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
