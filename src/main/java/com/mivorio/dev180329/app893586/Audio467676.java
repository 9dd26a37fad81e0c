/*
 * Runs one audio playlist screen: it shows the playlist in a RecyclerView, controls playback
 * through a bound AudioService, and handles downloads and cache state through a bound
 * AudioCacheService. The playlist either comes straight from resource arrays or is loaded,
 * expanded and saved by Audio467676_PlaylistManager. The finished playlist is passed through that
 * manager's static loaded-playlist slot and a local broadcast. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of that, so every service
 * reference and receiver is live only between those two calls. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both the screen's playlist and the service's playlist.
 * Context-menu actions set ringtones after storage and system-settings permission steps, show
 * track or stream metadata in dialogs 2 and 3, and queue or delete cached downloads.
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
 * The screen is its own click listener for the transport buttons, and the adapter reports row taps
 * and context-menu creation back to it. Most methods therefore read and write the shared playlist,
 * audioService and cacheService fields directly instead of passing them along.
 */
public class Audio467676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent matching "material" can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Stays -1 until onCreate looks it up once; the share actions use it to name the app when no
	 * track text is available.
	 */
	int appNameId = -1;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Mirrors whatever setTrackTitle last displayed, even when the title view is missing. It is
	 * saved across recreation and compared against the no_track string to decide whether a title
	 * may be overwritten or cleared.
	 */
	private String statusText;
	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * comes from the manager rather than from fixed resources.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that refresh progress should be shown once the menu item exists, because
	 * showRefreshButton can run before onCreateOptionsMenu has found refreshItem.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * bindRequested blocks a second bindService while the first connection is still pending;
	 * onStop resets both flags together with unbindService.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private int lastRotation = -1;
	private TrackInfoLoader cacheListener;
	private CacheSyncTask cacheTask;
	/**
	 * Set from the return value of bindService, so it turns true as soon as the bind request is
	 * accepted, before cacheConnection delivers the service.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Replaced in onStart from PodcastPreferences every time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;

	/**
	 * Both onCreateContextMenu and onContextItemSelected check these flags, so an action is
	 * neither offered nor carried out when its flag is false.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;

	/**
	 * Starting tints for the controls; applyThemeColors replaces them when a toolbar theme or a
	 * swatch colour is available.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * One Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the
	 * visible text instead of queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Bundle key under which pendingItem is parcelled, so a metadata lookup that was in progress
	 * can be restarted after recreation.
	 */
	static final String GET_TRACK_INFO_KEY = "GettingTrackInfo";

	/**
	 * Context-menu group ids choose the action, while each menu item's id carries the playlist
	 * position it applies to (see onCreateContextMenu).
	 */
	static final int MENU_RINGTONE_GROUP = 1;
	static final int MENU_NOTIFICATION_GROUP = 2;
	static final int MENU_ALARM_GROUP = 3;
	static final int MENU_SHARE_GROUP = 4;
	static final int MENU_TRACK_INFO_GROUP = 6;
	static final int MENU_DOWNLOAD_GROUP = 11;
	static final int MENU_QUEUE_DOWNLOAD_GROUP = 12;
	static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
	static final int MENU_PLAY_NOW_GROUP = 14;
	static final int MENU_PLAY_GROUP = 15;
	static final int MENU_PAUSE_GROUP = 16;
	static final int MENU_STOP_GROUP = 17;
	static final int MENU_RESET_POSITION_GROUP = 18;
	static final int MENU_DELETE_GROUP = 19;

	static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Codes 1 to 3 serve as the storage permission request code and as pendingRequestType; 50
	 * marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int SELECT_RINGTONE_REQUEST_CODE = 1;
	private static final int SELECT_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SELECT_ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Created with the activity, so runnables posted here run on the thread that built the
	 * activity. Metadata callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	private boolean blinkState = false;

	/**
	 * These track-info fields hold what dialog 2 displays. They go into the saved-instance Bundle
	 * so the dialog can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose metadata dialog 3 is fetching; null means no lookup is pending.
	 */
	AudioItem pendingItem;
	/**
	 * Hold the ringtone request across permission prompts and the settings screen; -1 in either
	 * field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingPosition = -1;

	/**
	 * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * volatile because the stream-info error callback writes it, and that callback may run off the
	 * main thread. Lookups skip a stream whose uri equals this value.
	 */
	volatile String lastBadHtml;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra; it is consumed (reset to -1) by
	 * whichever of onServiceConnected or refreshList first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean startPlaybackPending;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceReference, whose get() may give
			// null; later code therefore checks audioService before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist gets a steady time label, so the blinker
			// is stopped here.
			if (audioService != null && serviceHasThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			// A service holding an equivalent non-empty playlist wins: its instance replaces ours,
			// so both sides share one current index and state. A service with no playlist or an
			// empty one receives ours instead. A service on a different non-empty playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Resume position is zeroed and auto-resume turned off whenever this
						// screen takes over the service's playlist.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// A track requested by the launching intent takes priority over the plain
				// start-at-track-0 request, and both requests are cleared once played.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Icons are refreshed after the service arrives, since getShuffleMode and
			// getRepeatMode can fall back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The current cache file is set before this screen's own cache file is merged in.
			// CacheSyncTask then runs against the merged state.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio467676_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity through this field in doInBackground, so the field must
			// be assigned before execute.
			cacheTask.audio = Audio467676.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkState, so the label alternates between visible and invisible
			// once per tick of the BlinkTimer.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing. After a
			// pause or stop, nothing posts it again until updatePlaybackUi runs.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet; the label then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(com.mivorio.dev180329.app893586.R.id.seekbar);
		if (seekBar != null) {
			// There are two paths: when the service holds this playlist, the bar is enabled and
			// filled from the service; otherwise every control is reset to the no-track state and
			// the list is redrawn.
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when there is no cached title view, no status
					// text, or the status still reads no_track. playTrack clears trackTitleView to
					// force this branch.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					// An unknown duration (-1) is shown as "0:00" instead of being formatted.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call. User drags move the playback position only
				// when the service holds this playlist, but the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (serviceHasThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when there is no service or it holds another playlist: the controls go back
			// to zero and the blinker starts.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.mivorio.dev180329.app893586.R.string.no_track));
			showBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private static String getAnalyticsEvent() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void savePlaylist() {
		// The playlist object goes to the manager through its static setLoadedPlaylist slot, not
		// inside the intent. The intent carries only the action and the JSON file name.
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.action.SAVE", null,
				this, Audio467676_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467676_playlist.json");
		Audio467676_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev180329.app893586.R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The control bar is inflated and wired first, then the list is set up, saved state
		// restored, and the playlist built or requested. The theme tint is applied last, once all
		// controls exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev180329.app893586.R.string.Audio467676_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev180329.app893586.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev180329.app893586.R.layout.music_controls);
			// With NO_ID the inflated layout keeps the ids from its own XML, so later findViewById
			// lookups of the control views still work.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play, pause, prev, next, shuffle and repeat buttons all report to onClick, which
		// tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton image = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
		if (image != null) {
			image.setOnClickListener(this);
		}

		// This lookup is not null-checked; the layout must contain R.id.recycler or
		// setHasFixedSize throws.
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev180329.app893586.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo = false;
		// A parcelled pendingItem counts as restoring track info too, so the playlist load below
		// is started with a zero max age rather than a day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status is shown at once, before any service connection refreshes it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Always false after onCreate; only autoPlayTrack can request playback on first connect
		// here.
		startPlaybackPending = false;

		// When the manager is already loading or expanding, no second request is sent. Its
		// broadcast will deliver the playlist, and only an active expand turns on the refresh
		// progress.
		if (Audio467676_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Both flags receive the same isExpandable result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev180329.app893586.R.array.Audio467676_track_types, com.mivorio.dev180329.app893586.R.array.Audio467676_track_files);
			}
			if (Audio467676_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		else {
			// An expandable playlist is loaded from its JSON file with a maximum age of 86400000
			// ms (24 hours). A non-expandable one is built synchronously from the four resource
			// arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev180329.app893586.R.array.Audio467676_track_types,
					com.mivorio.dev180329.app893586.R.array.Audio467676_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key is used in expandPlaylist, so both paths build a playlist under one
				// identity.
				expander.key = "Audio467676/playlist_40";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, com.mivorio.dev180329.app893586.R.array.Audio467676_track_files,
						com.mivorio.dev180329.app893586.R.array.Audio467676_track_titles,
						com.mivorio.dev180329.app893586.R.array.Audio467676_track_descriptions,
						com.mivorio.dev180329.app893586.R.array.Audio467676_track_types);
				// Saved shuffle and repeat modes are stamped onto the new playlist before build,
				// so it starts in the user's last modes.
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}

		// Volume keys now adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev180329.app893586.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int accentColor) {
		// -1 means no colour was supplied, so the primary colour is read from the toolbar theme.
		// If no theme attribute resolves either, the previous primaryColor is kept.
		if (accentColor == -1) {
			int themeStyleId = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
			if (themeStyleId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyleId));
				primaryColor = accentColor;
			}
		}
		else {
			primaryColor = accentColor;
		}
		// secondaryColor starts as a copy of primary and is replaced only when the theme can
		// derive a secondary shade from it.
		secondaryColor = primaryColor;
		int themeStyleId = ThemeUtils.resolveResourceId(this, com.mivorio.dev180329.app893586.R.attr.toolbar_theme);
		if (themeStyleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyleId), primaryColor);
		}

		// Play, pause, prev, next and both time labels and the title take the primary colour; the
		// shuffle and repeat indicators take the secondary one.
		ImageView image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	private SharedPreferences getPrefs() {
		// A named private preferences file holds the shuffle and repeat modes; it is separate from
		// getPreferences, which stores the list scroll position.
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored value defaults to SEQUENTIAL, so the playlist, service and hard-coded
		// fallbacks apply only when getPrefs yields null.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// Same pattern as loadShuffleMode: default OFF, and an unknown stored name makes
			// valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		// Maps a RingtoneManager type to its display label for error toasts; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = com.mivorio.dev180329.app893586.R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = com.mivorio.dev180329.app893586.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = com.mivorio.dev180329.app893586.R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist with ours, also while paused or stopped.
	 */
	private boolean serviceHasThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		}
		return result;
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as click and context-menu listener.
			// Later calls only swap in the current playlist, so the scroll state of the
			// RecyclerView survives.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
						com.mivorio.dev180329.app893586.R.layout.audio_list_row_audio467676);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The scroll position saved by saveListPosition is reapplied after every playlist
			// change.
			restoreListPosition();

			if (playlist != null && audioService != null) {
				// Pending playback starts only while the service is stopped or is paused on a
				// different playlist. autoPlayTrack is consumed either way, and
				// startPlaybackPending is cleared only after one of the two branches ran.
				if (autoPlayTrack >= 0) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (startPlaybackPending) {
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrack(0);
					}
				}
				else {
					// Nothing was pending, so the flag clearing below is skipped.
					return;
				}

				startPlaybackPending = false;
			}
		}
	}

	private void restoreListPosition() {
		int listPosition = 0;
		// Reads the per-activity preferences file (getPreferences), not the shared modes file;
		// missing entries start the list at the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, as in an empty list; that case is stored
			// as row 0.
			int restoreIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (restoreIndex == -1) {
				restoreIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", restoreIndex);
					if (playlist != null) {
						// Player state and current index are written with the scroll position, and
						// commit writes synchronously before onPause returns.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over directly. Otherwise the
		// current track is matched only when the service's playlist differs from our old one but
		// is the same playlist as the new one. Any other mismatch returns without touching the
		// service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if it points at the item
					// the service is actually playing. Otherwise that item is searched in the new
					// list, first as an item and then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service playlist says index 3 but plays a different
							// item; that item sits at index 5 in newPlaylist, so 5 becomes the new
							// current index.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index still -1 or out of range is ignored, and the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state so the list shows the
				// right playing or paused marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev180329.app893586.R.string.Audio467676_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the action bar with its own icon, or removed entirely. The
		// refresh item is kept only for manager-backed playlists.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev180329.app893586.R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev180329.app893586.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.mivorio.dev180329.app893586.R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.refresh);
			// Refresh progress requested before the menu existed is shown now that refreshItem has
			// been found.
			if (progressWhenReady) {
				showRefreshButton();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev180329.app893586.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the radio item that matches the current mode each time the menu opens, so the
		// checks follow changes made through the indicator buttons.
		MenuItem shuffleItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.mivorio.dev180329.app893586.R.id.shuffle_mode_off
						: com.mivorio.dev180329.app893586.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other unmatched mode check repeat_mode_off.
				int checkedId = com.mivorio.dev180329.app893586.R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = com.mivorio.dev180329.app893586.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = com.mivorio.dev180329.app893586.R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case com.mivorio.dev180329.app893586.R.id.refresh:
			// Scroll position is saved before the expand, because the playlist broadcast will
			// rebuild the list and refreshList restores the position from preferences.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.mivorio.dev180329.app893586.R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case com.mivorio.dev180329.app893586.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The shuffle cases leave handled false, so the base class also receives these items after
		// the mode is set.
		case com.mivorio.dev180329.app893586.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.mivorio.dev180329.app893586.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.mivorio.dev180329.app893586.R.id.repeat_mode_off:
			// Repeat changes from the menu apply only when a playlist exists; without one the item
			// falls through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.mivorio.dev180329.app893586.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.mivorio.dev180329.app893586.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.mivorio.dev180329.app893586.R.id.share:
			// The share text is built from the service's now-playing text when it has a track,
			// plus the item uri when downloadable. Otherwise the playlist's current item is used.
			// An empty result falls back to "listening to" with the app name.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
					shareText = getString(com.mivorio.dev180329.app893586.R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isDownloadable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackLabel(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(com.mivorio.dev180329.app893586.R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; they do not start playback.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == com.mivorio.dev180329.app893586.R.id.play) {
			// The play button always hands this screen's playlist to the service before sending
			// PLAY. The service then plays from our current index, or 0 when there is no playlist,
			// with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio467676.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.prev) {
			// When the service plays this playlist the service moves tracks. Otherwise only the
			// local cursor moves and the list is redrawn, without starting playback.
			if (serviceHasThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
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
				Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.next) {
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
				Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle button flips between SEQUENTIAL and SHUFFLE and announces the new state
			// in a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.mivorio.dev180329.app893586.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.mivorio.dev180329.app893586.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.mivorio.dev180329.app893586.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev180329.app893586.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local index is set even when playback cannot start, so the list still highlights
			// the chosen row.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that position and a service
		// reference exists.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio467676.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not yet bound, the same PLAY intent is used to bind. onServiceConnected
				// will call updatePlaybackUi, so the method returns here.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are written on every pause, so onCreate and
		// refreshList can restore them later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are re-synced on return. An EXPANDED status triggers a
		// fresh expand, and a SAVED one a reload with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio467676_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String html) {
		// A null html counts as not different, and so does a value equal to the stored
		// lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
		// Dialog 2 shows track information. Its content view is kept in trackInfoView so
		// onPrepareDialog can fill it each time it is shown.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(com.mivorio.dev180329.app893586.R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.mivorio.dev180329.app893586.R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.mivorio.dev180329.app893586.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						// Cancelling aborts the fetch, forgets the item, and removes the dialog so
						// the next showDialog(3) builds it again and its prepare step runs afresh.
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the cached track-info fields, and only while showingTrackInfo is
		// true. Each optional section (heading, line, text) is shown only when its value is
		// non-empty and hidden with GONE otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.title_text);
				if (titleView != null) {
					// An empty or null title falls back to the track_has_no_title string instead
					// of leaving the header blank.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(com.mivorio.dev180329.app893586.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				}
				else {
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

				View albumHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				}
				else {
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

				View yearHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				}
				else {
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

				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				}
				else {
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

				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, after the dialog
							// has laid out the description.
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
		}
		else if (id == 3) {
			// Dialog 3's prepare step starts the metadata fetch for pendingItem. Live streams,
			// bundled assets and other files each use their own task.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri matches the last bad status page is not fetched again;
					// its dialog is shown at once with empty stream info.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							// A status page that could not be read (-1) or understood (-3) becomes
							// lastBadHtml, so isDifferentFromLastHtml skips that stream next time.
							@Override
							public void onError(String html, int code) {
								if (code == -1 || code == -3) {
									lastBadHtml = html;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback fileListener = new TrackInfoCallback() {
					// Fills dialog 2 as showTrackInfo does, with the file's tags as artist, album
					// and year; a file without tags (null) leaves them empty.
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are opened through AssetManager; other items are handed to FileInfoTask
				// by uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					infoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist.folder;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3" alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// A missing asset still yields a dialog: the task is dropped and the item
						// is shown with empty stream info.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so removal of dialog 3 is posted
			// to run after the current showDialog call has finished.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private void expandPlaylist() {
		// The intent is built on the application context. The manager is given an empty playlist
		// shell carrying the key, modes and owner class, and the resource array ids from which to
		// fill it.
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio467676_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio467676/playlist_40";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio467676_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audio467676_track_files);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audio467676_track_titles);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev180329.app893586.R.array.Audio467676_track_descriptions);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audio467676_track_types);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467676_playlist.json");
		// Asks the manager to save the expanded playlist itself, so the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshButton();
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.action.LOAD", null,
				this, Audio467676_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467676_playlist.json");
		// maxAge is passed through as milliseconds; callers use 86400000 (24 hours) or 0.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showRefreshButton() {
		// Without a menu item yet, the request is remembered in progressWhenReady and carried out
		// by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even when there is no menu item to collapse.
		progressWhenReady = false;
	}

	private void showBlinker() {
		// Nothing happens until setCurrentTime has cached the time view.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev180329.app893586.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when the service is playing
		// and holds this playlist.
		boolean playingThis = playing && serviceHasThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so the saved state still
		// holds the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	@Override
	public void onDestroy() {
		// The running metadata task is cancelled and the service reference dropped before the base
		// class tears down the activity.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only when set, so onCreate reads null otherwise.
		if (pendingItem != null) {
			outState.putParcelable(GET_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh-progress flags and the status text go in under the same keys that onCreate
		// reads back.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 0, and happens only once per start.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; cacheConnection then sets its cache files.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it, so repeated
		// onStart calls never register twice.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The UI is refreshed from whatever service reference is still held; the fresh connection
		// refreshes it again once bound.
		updatePlaybackUi();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev180329.app893586.R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public void onStop() {
		super.onStop();

		// A manager-backed playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio467676_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, because doInBackground
		// keeps calling that service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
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

		// Cached views are dropped so the next onStart and updatePlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
		// -1 means the swatch has no vibrant colour, and the control bar background is left as it
		// is. The dark colour is passed on, and -1 there makes applyThemeColors fall back to the
		// theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev180329.app893586.R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev180329.app893586.R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// The task and pending item are cleared right away; the dialog work is posted to handler,
		// so it runs on the handler's thread whichever thread calls this.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String buildTrackInfo;
					// Real stream info produces a title made of the item title, two line breaks
					// and the current song, followed by a block of status, listener counts and
					// bitrate. StreamInfo.empty() or null gives the plain title and no status
					// block.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() :
								item.title;
						// A non-zero status selects the online label; zero selects offline.
						buildTrackInfo = getString(streamInfo.status != 0 ?
								com.mivorio.dev180329.app893586.R.string.metadata_status_online : com.mivorio.dev180329.app893586.R.string.metadata_status_offline) + lineSeparator +
								getString(com.mivorio.dev180329.app893586.R.string.metadata_current_listeners, streamInfo.currentListeners,
										streamInfo.uniqueListeners) + lineSeparator +
								getString(com.mivorio.dev180329.app893586.R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
								getString(com.mivorio.dev180329.app893586.R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
								getString(com.mivorio.dev180329.app893586.R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						buildTrackInfo = "";
					}
					trackInfoShoutcast = buildTrackInfo;
					// Stream dialogs clear artist, album and year so values from an earlier file
					// lookup are not shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void setRingtoneWithPermission(final int requestCode, final int position) {
		// The request is recorded first, so the permission callback and the settings-screen result
		// can carry it out later.
		this.pendingRequestType = requestCode;
		this.pendingPosition = position;

		int code = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (code != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the platform asks for a rationale, a confirm dialog explains it first. OK sends
			// the permission request, and cancel or any other button drops the pending request.
			if (shouldShow) {
				String message = getString(com.mivorio.dev180329.app893586.R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingPosition = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio467676.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							return;
						default:
							pendingRequestType = -1;
							pendingPosition = -1;
							return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
				return;
			}
			// The request code doubles as the ringtone type selector in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// With permission already granted, the type is chosen from the request code, and the
		// pending fields are cleared right after.
		switch (requestCode) {
		case SELECT_RINGTONE_REQUEST_CODE:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case SELECT_NOTIFICATION_REQUEST_CODE:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SELECT_ALARM_REQUEST_CODE:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	private void setRingtoneWithSettingsPermission(final int requestCode, final int position) {
		pendingRequestType = requestCode;
		pendingPosition = position;

		// OK opens the system write-settings screen for this package; the outcome comes back
		// through onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Cancel clears the pending
		// request.
		String message = getString(com.mivorio.dev180329.app893586.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingPosition = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					return;
				default:
					pendingRequestType = -1;
					pendingPosition = -1;
					return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below Android M there is no per-app write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order (storage mounted, playlist present, valid item, not a live stream,
		// telephony for the phone ringtone type), and each failure shows its own toast. Only then
		// is the work handed to SetRingtoneService.
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorMessage = getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder is sent with the item so the service can locate the
					// audio file.
					ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String errorMessage = getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Uses pendingPosition recorded by setRingtoneWithPermission. An empty grantResults array
		// means the request was cancelled and nothing is set.
		switch (requestCode) {
		case SELECT_RINGTONE_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SELECT_NOTIFICATION_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SELECT_ALARM_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending fields are cleared for every request code, including codes passed on to the base
		// class.
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the single reused Toast gets the new text.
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Only valid positions get a menu. Each entry uses its group as the action and the row
		// position as its item id, and the track-info entry appears only for a non-null item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO_GROUP, position, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.mivorio.dev180329.app893586.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check setRingtone makes later.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_RINGTONE_GROUP, position, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION_GROUP, position, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ALARM_GROUP, position, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE_GROUP, position, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no playlist position, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == MENU_TRACK_INFO_GROUP) {
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					// Dialog 3's prepare step picks pendingItem up and starts the fetch.
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case MENU_RINGTONE_GROUP:
			if (ringtoneAllowed) {
				// When settings cannot be written, the settings permission is asked for first; the
				// storage step follows from onActivityResult.
				if (canWriteSettings()) {
					setRingtoneWithPermission(SELECT_RINGTONE_REQUEST_CODE, index);
				}
				else {
					setRingtoneWithSettingsPermission(SELECT_RINGTONE_REQUEST_CODE, index);
				}
			}
			break;

		case MENU_NOTIFICATION_GROUP:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(SELECT_NOTIFICATION_REQUEST_CODE, index);
				}
				else {
					setRingtoneWithSettingsPermission(SELECT_NOTIFICATION_REQUEST_CODE, index);
				}
			}
			break;

		case MENU_ALARM_GROUP:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(SELECT_ALARM_REQUEST_CODE, index);
				}
				else {
					setRingtoneWithSettingsPermission(SELECT_ALARM_REQUEST_CODE, index);
				}
			}
			break;

		case MENU_SHARE_GROUP: {
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String shareText = buildTrackLabel(shareItem);
						if (shareText.length() == 0) {
							shareText = getString(com.mivorio.dev180329.app893586.R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}

		case MENU_DOWNLOAD_GROUP: {
			if (playlist != null) {
				AudioItem autoplayItem = playlist.getItem(index);
				if (autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.type.isLiveStream()) {
					// Two fresh request codes keep this autoplay PendingIntent and the reload
					// PendingIntent from matching existing ones with the same request code.
					int requestCode = RequestCodes.next();
					Playlist targetPlaylist = this.playlist;
					String title = autoplayItem.title;
					Intent autoPlayIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this,
							AudioService.class);
					autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
					autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					// The PLAY intent carries the playlist id, the manager prefix, the title and a
					// PendingIntent to reload the saved playlist. The service started after the
					// download then has enough to rebuild and play the track.
					if (targetPlaylist != null) {
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", targetPlaylist.id);
					}
					autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
							Audio467676_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
					}
					Intent loadIntent = Audio467676_PlaylistManager.createLoadIntent(this,
							"Audio467676_playlist.json");
					autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
							requestCode, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						// A bound cache service downloads directly with the autoplay intent;
						// otherwise a DOWNLOAD intent with AUTOPLAY set starts the cache service.
						if (cacheService != null) {
							cacheService.download(autoplayItem.uri, false, true,
									autoPlayPendingIntent);
						}
						else {
							Intent serviceStartIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", autoplayItem.uri);
							serviceStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
							serviceStartIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
									autoPlayPendingIntent);
							startService(serviceStartIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this,
								com.mivorio.dev180329.app893586.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case MENU_QUEUE_DOWNLOAD_GROUP: {
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(index);
				// Queued downloads skip live streams and non-downloadable items, and never request
				// autoplay.
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", downloadItem.uri);
						intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						cacheService.downloadFile(downloadItem.uri);
					}
				}
			}
			break;
		}

		case MENU_CANCEL_DOWNLOAD_GROUP: {
			// Cancelling works only through the bound cache service.
			if (playlist != null && cacheService != null) {
				AudioItem cancelItem = playlist.getItem(index);
				if (cancelItem != null) {
					cacheService.cancelDownload(cancelItem.uri);
				}
			}
			break;
		}

		case MENU_PLAY_NOW_GROUP:
		case MENU_PLAY_GROUP:
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case MENU_PAUSE_GROUP:
			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

		case MENU_STOP_GROUP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

		case MENU_RESET_POSITION_GROUP:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the playing row the service seeks to 0 and the cached progress is zeroed.
				// For any other row only the cached progress is reset, which needs the cache
				// service. The list is redrawn only if one of these ran.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index), 0);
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

		case MENU_DELETE_GROUP: {
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(index);
				if (deleteItem != null) {
					// Without a bound cache service, deletion goes through a DELETE intent to
					// AudioCacheService.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteCached(deleteItem.uri);
					}
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		// Every recognised group reports handled, even when its preconditions stopped it from
		// acting.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// On return from the settings screen, a pending request is resumed only if both fields
			// are set. It may still stop for the storage permission prompt.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingPosition);
				}
			}
			else {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			// Our playlist is reshuffled whenever SHUFFLE is chosen.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when its order differs from ours or we
			// have none. When the service shares our instance, the order already matches and it is
			// not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is saved before the toast, so getShuffleMode returns it from now on.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private String buildTrackLabel(AudioItem shareItem) {
		// Example: title "Song", artist "A", album "B", downloadable uri "u" gives "Song (A, B)
		// u". Items without a title use their uri alone, and the result is always wrapped in the
		// listening_to string.
		String shareText = "";
		if (shareItem != null) {
			String titleText = shareItem.title;
			if (titleText != null && titleText.length() > 0) {
				String artist = shareItem.artist;
				String album = shareItem.album;
				String year = shareItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					titleText += " (";
					if (hasArtist) {
						titleText += artist;
						// The artist comes first when present, then album and year, each separated
						// by ", ".
						if (hasAlbum) {
							titleText += ", " + album;
						}
						if (hasYear) {
							titleText += ", " + year;
						}
					}
					else if (hasAlbum) {
						titleText += album;
						if (hasYear) {
							titleText += ", " + year;
						}
					}
					else if (hasYear) {
						titleText += year;
					}
					titleText += ")";
				}
				shareText = titleText;
				if (shareItem.isDownloadable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += shareItem.uri;
				}
			}
			else {
				String url = shareItem.uri;
				if (url != null && url.length() > 0) {
					shareText = shareItem.uri;
				}
			}
		}

		return getString(com.mivorio.dev180329.app893586.R.string.listening_to, shareText);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			// SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE keeps the current
			// drawable and turns it to the primary colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service gets the mode through its setter, and our playlist gets it through its
		// field.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
		if (icon != null) {
			int color;
			// OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
			// icon, and ALL_TRACKS the plain icon. Both active modes end tinted with the primary
			// colour.
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev180329.app893586.R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev180329.app893586.R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before the playlist is replaced. It is false when no service is held,
				// true when the service has no playlist, and otherwise true only if the service's
				// playlist is the same as our old one.
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static slot; the broadcast only
				// signals that it is ready.
				Playlist receivedPlaylist = Audio467676_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					// The saved modes win over those stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once through savePlaylist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A failed load falls back to a full expand from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio467676_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Progress is hidden even when no playlist arrived.
				hideRefreshButton();
				return;
			}
			// Only ERROR broadcasts reach this branch, and only ERROR_EXPANDING changes the UI, by
			// hiding refresh progress.
			if (!"com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored entirely unless the service holds this playlist.
			if (!serviceHasThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(intentAction)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				// Each state sets the title, buttons, blinker and seek bar; the list is redrawn
				// afterwards for every state.
				switch (AudioService.PlaybackState.valueOf(playerStateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					showBlinker();
					// On stop the title is cleared, unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing goes through updatePlaybackUi, which also posts progressUpdater
					// again.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					showBlinker();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.stop();
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows no_track. While the service is stopped, a new
				// title is cleared instead, unless the status already reads no_track.
				if (title != null && title.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
						title = "";
					}
				}
				else {
					title = getString(com.mivorio.dev180329.app893586.R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// Only ERROR broadcasts reach here; the error message replaces the track title.
			if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
		/**
		 * Assigned by cacheConnection before execute; every phase of the task reads the activity
		 * through this field.
		 */
		Audio467676 audio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and changed at least one
			// item's cache state.
			if (!isCancelled() && needUpdate && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			AudioCacheService cacheService = audio.cacheService;
			// Does nothing without a playlist or a bound cache service, and returns false in that
			// case.
			if (audio.playlist != null && cacheService != null) {
				// When caching is disabled, fileExists is false for every item, so pinned items
				// are unpinned and downloaded ones reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean playingThis = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used for the
					// comparison, and the playingThis check further down keeps every item from
					// being marked as current.
					AudioItem currentItem = playingThis ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (cacheService.containsItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// A pinned item whose cached file is gone is unpinned. A
								// downloaded item is pinned when its file exists and reset to NONE
								// when it does not, and the list is redrawn either way.
								if (cacheItem.pinned) {
									boolean fileExists = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										cacheService.setItemFlag(url, false);
										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										cacheService.setItemFlag(url, true);
									}
									else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded again when auto-download is on.
								// Items still marked PLAYING or STREAMING that the service is not
								// playing are set to STOPPED.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingThis || !sameItem)) {
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							// The item the service is actually on gets STREAMING or PLAYING while
							// it plays and PAUSED while paused.
							if (playingThis && sameItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								}
								else if (audio.audioService.isPaused()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only file presence is checked: valid pinned items and
					// items with other states are skipped, and any change flags a redraw.
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.containsItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										cacheService.setItemFlag(url, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && cacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getItemPath(cacheItem.fileName)).exists();
									if (fileExists) {
										cacheService.setItemFlag(url, true);
									}
									else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								needUpdate = true;
							}
						}
					}
				}
			}
			return needUpdate;
		}
	}
}
