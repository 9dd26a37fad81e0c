/*
 * Shows a playlist in a RecyclerView beneath play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio514026_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * and cache services and registers the broadcast receivers, and onStop undoes each of these, so
 * every visible period pairs one bind with one unbind. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's playlist and the service's playlist. Row context
 * menus set ringtones after a write-settings and storage permission chain, fetch track info in
 * background tasks shown through managed dialogs, share text, and manage cached downloads.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the rows; refreshList passes this for both roles when it creates the
 * PlaylistAdapter.
 */
public class Audio514026 extends MivorioActivity
		implements View.OnClickListener
		, PlaylistAdapter.ItemClickListener
		, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Together with pendingPosition, this holds a ringtone request across the asynchronous
	 * write-settings and storage-permission steps; -1 in either field means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's own playlist. It stays null until it is built in onCreate or delivered by the
	 * playlist manager, and it may be swapped for the service's playlist object in
	 * onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Set true when the framework asks for a non-configuration instance and set false again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both colours are replaced by applyThemeColors. The accent tints the active controls and the
	 * secondary colour tints the shuffle and repeat indicators when they are off.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * onStart binds only when both flags are false, so a bind that has been requested but has not
	 * yet connected is not sent a second time. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them; the ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareAction = true;

	private AudioService audioService;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Receivers are non-null only between onStart and onStop, which is how onStart knows not to
	 * register a second copy.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
	 * reapplied when the dialog is prepared, so a rotation keeps the reader's place in a long
	 * description.
	 */
	int trackInfoScrollY;

	/**
	 * The background reconcile of cache records; started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private TrackInfoLoader cacheUpdater;
	/**
	 * True when the track resources describe a playlist that the playlist manager must load or
	 * expand instead of building it here.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item survives in the options menu. It is saved across recreation
	 * because the playlist decision in onCreate is skipped while the manager is busy.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * -1 until resolved once in onCreate; the share text falls back to the app name looked up
	 * through this id.
	 */
	int appNameId = -1;

	/**
	 * Created with the activity on the main thread, so background task callbacks can post dialog
	 * and view work through it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get a broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title.
		setToolbarTitle(R.string.Audio514026_activity_title);

		// The transport controls come from a ViewStub. Setting NO_ID keeps the id declared in the
		// inflated layout, which onToolbarSwatchReady later finds as R.id.music_controls to colour
		// its background.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				// Not using music controls.
				stub.setVisibility(View.GONE);
			}
		}

        // Buttons are looked up only if still null because updatePlayPauseButtons performs the
        // same lazy lookup; every button is optional and gets a listener only when the layout
        // contains it.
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

		// The recycler view is required; the code below and refreshList dereference it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// When the track info dialog was open, or a track info fetch was running, before
		// recreation, the playlist load asks for a maximum age of 0 instead of one day.
		boolean expanding = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			expanding = showingTrackInfo;

			// The bundle keys read here must stay identical to the ones written in
			// onSaveInstanceState, including this one.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means a track info fetch was running when the activity was
			// destroyed. The managed progress dialog is then recreated, and onPrepareDialog
			// restarts the fetch for this item.
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				expanding = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status text is pushed straight into the title view, so the title
			// survives rotation before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// An AutoPlayTrack extra of -1, or no extra, means nothing is played automatically. A
		// value of 0 or more is consumed once, by refreshList or by onServiceConnected, whichever
		// runs with both a playlist and a service.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Three paths. If the manager is idle and the playlist is expandable, a load is requested
		// and the answer arrives as a broadcast. If it is idle and the playlist is not expandable,
		// the playlist is built here from the resource arrays. If the manager is busy, only the
		// menu flags are set and its broadcast supplies the playlist later.
		if (!Audio514026_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio514026_track_types,
					R.array.Audio514026_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; 0 is sent when track info was
				// showing or being fetched.
				long maxAgeMillis = (showingTrackInfo || expanding) ? 0L : 86400000L;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key and owner class name are set in expandPlaylist, so both build paths
				// describe the same playlist to isSamePlaylist comparisons.
				expander.key = "Audio514026/playlist_57";
				expander = expander.fromResources(this,
						R.array.Audio514026_track_files,
						R.array.Audio514026_track_titles,
						R.array.Audio514026_track_descriptions,
						R.array.Audio514026_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from preferences through getShuffleMode and getRepeatMode, so a
				// rebuilt playlist keeps the user's last choice.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Loading or expanding.
			if (savedInstanceState == null) {
				// Without saved state the flags must be computed here; with saved state they were
				// already restored from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio514026_track_types,
						R.array.Audio514026_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion in progress restarts the refresh animation; a plain load or save
			// does not.
			if (Audio514026_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 tells applyThemeColors to derive the accent from the toolbar theme rather
		// than use a given colour.
		applyThemeColors(-1);
	}

	/**
	 * Sends a LOAD request with the playlist file name and the maximum age. The manager answers
	 * with a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent svc = new Intent("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.action.LOAD", null,
				this, Audio514026_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514026_playlist.json");
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svc);
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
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
			// PLAYLIST_NOT_LOADED leads to expandPlaylist, which starts an expansion and later
			// produces PLAYLIST_EXPANDED. LOADED and EXPANDED both install the new playlist in the
			// same way; only LOADED saves it here, because expandPlaylist already asks the manager
			// to save once it has expanded.
			String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before playlist is reassigned, while it still refers to the old list:
				// it is true when the service has no playlist or is playing the one being
				// replaced.
				boolean needPlayAutoTrack = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap so that any fallback inside getRepeatMode and
				// getShuffleMode still looks at the old playlist. Copying them onto the new
				// playlist keeps the user's shuffle and repeat choice across reloads.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio514026_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshList so the service's current index
					// is carried into the new playlist before the rows are bound.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (needPlayAutoTrack) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();

					// After a reload the paused state is shown again by blinking the time, but
					// only when the service is paused on this playlist.
					if (audioService != null) {
						if (serviceHasThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Not yet expanded: Do it now.
				expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same reasoning as in the LOADED branch: needPlayAutoTrack must be computed from
				// the old playlist before it is replaced.
				boolean needPlayAutoTrack = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio514026_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needPlayAutoTrack) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The animation stops whether or not a playlist arrived, so a finished expansion
				// never leaves the refresh spinner running.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaylistStatus constant; only ERROR_EXPANDING changes anything here, by stopping
				// the spinner.
				String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Callers have
	 * already stored newPlaylist in playlist, so the isEqualTo test compares the service's list
	 * with the new one. If the service holds a different playlist altogether, the method returns
	 * without touching the service. If the service has no playlist, it simply receives the new
	 * one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Example: the service stands at index 3, but after a reload the item it is
					// playing sits at index 5. The item at 3 no longer matches, indexOf finds 5,
					// and the new playlist's current index becomes 5. If neither the item nor its
					// uri is found, index stays -1 and the current index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();

					// Locate the item the service is playing in the new playlist.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state so that saveListPosition and
				// the rows see the real state.
				newPlaylist.playerState = audioService.getState();
			}
			// resumePosition is reset on every handover, so playback of the handed-over list does
			// not resume from an old offset.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Clearing progressPending as well means a later onCreateOptionsMenu will not restart an
	 * animation that has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Everything is ignored unless the service
	 * is playing this activity's playlist, so playback started from another playlist leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!Audio514026.this.serviceHasThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state string, so the service must
				// always send a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing resets the seek bar and time to zero and shows the pause button ahead
				// of playback starting.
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
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// The seek bar is looked up again because onStop sets the field to null. A real
				// track title is cleared, while the no_track placeholder is left in place.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each row can reflect the new
				// playback state.
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position feeds the seek bar directly, so it is in the same
					// units as getDuration, which updateControls uses as the bar's maximum.
					int pos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. A non-empty text is
				// blanked when the service is stopped and a real title is showing, which matches
				// the Stopped handling above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String title = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState saves it
	 * and the receivers compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The guard used by the controls and receivers: true only when both objects exist and the
	 * service's playlist is the same playlist as this activity's.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Playing counts only for this playlist, so the pause button never appears for playback of
	 * another list; exactly one of play and pause is visible whenever both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
	}

	/**
	 * Re-syncs every control with the service. With the service on this playlist, it enables the
	 * seek bar, fills position, duration and title, and restarts the one-second progress polling
	 * when playing. Otherwise it resets everything to zero, disables the bar and shows no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no real title is shown yet, so a
					// status or error text set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String posStr = "0:00";
					// A position of -1 becomes a progress of 0 and a time of "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						posStr = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(posStr);
					String totalStr = "0:00";
					int total = audioService.getDuration();
					if (total != -1) {
						totalStr = TimeFormatter.format(total);
					}
					setTotalTime(totalStr);
					// The first progress tick is posted one second later; progressRunnable then
					// reschedules itself while playback continues.
					if (audioService.isPlaying()) {
						// Player is playing: Restart progress.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// onProgressChanged seeks only when fromUser is true, so the code's own
				// setProgress calls never feed back into seekTo. The displayed time follows the
				// thumb even when the service is on another playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (serviceHasThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts the paused-state blink of the current time.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Ending the blink also restores visibility, so the time is not left hidden by the last tick;
	 * this happens only when the time view has been found.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * a pause or stop ends the loop without an explicit cancel.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Player is playing: Restart progress.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads the name stored by setRepeatMode, with OFF as the default; the result is null only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	/**
	 * Reads the name stored by setShuffleMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}

	/**
	 * Accent comes from the toolbar theme's primary colour when c is -1, otherwise from c. The
	 * secondary colour starts equal to the accent and is derived from the theme when a toolbar
	 * theme attribute resolves. Play, pause, previous, next, the title and both times use the
	 * accent; the shuffle and repeat indicators use the secondary colour.
	 */
	private void applyThemeColors(int c) {

		if (c == -1) {
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, res));
			}
		} else {
			accentColor = c;
		}
		secondaryColor = accentColor;
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res), accentColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A primary of -1 leaves the controls' background untouched; the swatch is passed on, where -1
	 * again means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int pri, int swatch) {
		if (pri != -1) {
			toolbarColor = pri;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatch);
	}

	/**
	 * The scroll position is stored on every pause, so refreshList can scroll back to it after the
	 * activity is recreated.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Each key written here is read back in onCreate under the same name. The scroll offset is
	 * refreshed from the live dialog only while it is showing; otherwise the last stored value is
	 * saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running track info fetch and drops the service reference; the binding itself was
	 * already released in onStop.
	 */
	@Override
	public void onDestroy() {

		if (taskGetTrackInfo != null) {
			taskGetTrackInfo.cancel(true);
			taskGetTrackInfo = null;
		}

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reverses onStart step by step: it saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache reconcile, unbinds both services and unregisters the
	 * three receivers.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio514026_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Disconnect from the service.
			this.unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}

		if (cacheServiceBound) {
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// Cached views are dropped so the lazy lookups fetch them again after a restart, since the
		// layout can be different after recreation.
		trackTitleView = null;
		seekBar = null;

		// Stopping here stops the spinner; the next expandPlaylist or a pending flag starts it
		// again.
		stopRefreshAnimation();

		// Stops the paused-time blink; onServiceConnected starts it again if still paused.
		if (blinkTask != null) {
			// Each blink tick may have left the time hidden, so visibility is restored below.
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// The player type is read again on each start, so a preference changed elsewhere takes
		// effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			// bindingPending covers the gap between bindService and onServiceConnected, during
			// which serviceBound is still false.
			if (!bindingPending) {
				// Connect to the service.
				bindingPending = true;
				Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service is bound alongside; cacheConnection then sets its cache files.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so there is one registration per visible period.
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
			IntentFilter ifil = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			ifil.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			ifil.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ifil);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter ifil = new IntentFilter(
					"com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifil.addAction("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifil.addAction("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifil.addAction("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifil.addAction("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.broadcast.ERROR");
			ifil.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, ifil);
			}
		}

		// Called before the service connects, this shows the disabled state; onServiceConnected
		// calls it again with real data.
		updateControls();
	}

	/**
	 * A named preferences file holding the shuffle and repeat keys, separate from the
	 * activity-private preferences that store the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The preference comes first; the fallbacks to the playlist, then the service, then OFF apply
	 * only when loadRepeatPref returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = loadRepeatPref();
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
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

	/**
	 * For expandable playlists, the manager's last status decides how to refresh after returning:
	 * EXPANDED expands again, SAVED reloads with a one-day maximum age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio514026_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent svc = new Intent("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.action.SAVE", null,
				this, Audio514026_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514026_playlist.json");
		Audio514026_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * Seeds the manager with a playlist that carries only key, source, modes and owner, then sends
	 * the resource array ids for it to fill. SAVE_AFTER_EXPANDING makes the manager store the
	 * result, and completion arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent svc = new Intent("com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio514026_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio514026/playlist_57";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio514026_PlaylistManager.setCurrentPlaylist(expander.build());

		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio514026_track_files);
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio514026_track_titles);
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio514026_track_descriptions);
		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio514026_track_types);

		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio514026_playlist.json");

		svc.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);

		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible or the list is empty.
	 * The player state and current track are written only when a playlist exists. commit writes
	 * synchronously, so the values are stored before the activity goes on.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Only listIndex is read back here, and the list scrolls to that row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {

			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * These track info fields are filled by the track info callbacks and by showTrackInfo, shown
	 * by onPrepareDialog, and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; it is non-null while the progress dialog's fetch
	 * is running.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Managed dialogs. The track info view is kept in trackInfoView so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset. OK and cancel clear showingTrackInfo so
	 * the dialog is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog builds a fresh one and onPrepareDialog starts a
						// new fetch.
						if (taskGetTrackInfo != null) {
							taskGetTrackInfo.cancel(true);
							taskGetTrackInfo = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Prepare runs on every showDialog, including re-shows after rotation, which is why the
		// fetch below starts here and not in onCreateDialog.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or null title shows the track_has_no_title string instead.
						String title = trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title);
						tv.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section hides its heading, divider line and text together. For
					// example an artist of "" hides all three artist views, so no empty heading is
					// left in the dialog.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Scroll to current position.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the text height
							// is known and the offset can be reached.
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Starts the fetch for gettingTrackInfo. Live streams are queried for stream
				// status unless their uri matches lastBadHtml. Assets and other files go to
				// metadata tasks. Every path ends by removing the progress dialog and showing the
				// info dialog.
				final AudioItem infoItem = gettingTrackInfo;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						// A null uri, or one equal to lastBadHtml, skips the network request and
						// shows the item with empty stream info.
						if (!isDifferentFromLastBad(infoItem.uri)) {
							showTrackInfo(infoItem, StreamInfo.empty());
						} else {
							gettingTrackInfo = infoItem;
							StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {

								@Override
								public void onStreamInfo(StreamInfo result) {
									showTrackInfo(infoItem, result);
								}

								// A status page that could not be read (-1) or understood (-3)
								// becomes lastBadHtml, so that stream is not queried again.
								@Override
								public void onError(String html, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = html;
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							taskGetTrackInfo = streamTask;
							streamTask.execute(infoItem.uri);
						}
					} else {

						gettingTrackInfo = infoItem;

						TrackInfoCallback callback = new TrackInfoCallback() {

							@Override
							public void onTrackInfo(final TrackInfo result) {

								// Fetch state is cleared at once; view and dialog work is posted
								// to the main-thread handler.
								taskGetTrackInfo = null;

								gettingTrackInfo = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											String title = result != null ? result.title : null;
											// A missing or empty result title falls back to the
											// playlist item's title. Without a result, artist,
											// album and year become empty strings, which
											// onPrepareDialog hides.
											trackInfoTitle = title != null && title.length() > 0 ?
													title : infoItem.title;
											trackInfoArtist = result != null ? result.artist : "";
											trackInfoAlbum = result != null ? result.album : "";
											trackInfoYear = result != null ? result.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = infoItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (infoItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							taskGetTrackInfo = assetTask;
							try {
								String assetFileName = infoItem.uri;
								// Asset names are relative to the playlist folder: with folder
								// "music" and uri "a.mp3" the asset opened is "music/a.mp3". A
								// null or empty folder uses the uri as it stands.
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetFileName = folder + "/" + assetFileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								taskGetTrackInfo = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(infoItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(callback);
							taskGetTrackInfo = fileTask;
							fileTask.execute(infoItem.uri);
						}
					}
				} else {
					// With no item to fetch, as after a restore without one, the progress dialog
					// is only removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	int lastRotation = -1;

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio514026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the shared parentChecker with the "material" tag whether a parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reads the parent activity class names from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Routes control clicks. Previous and next go through the service only when it plays this
	 * playlist; otherwise they move the local playlist cursor and redraw the rows. Shuffle toggles
	 * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands this playlist to the service, then sends the play action
					// with the current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent svc = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					svc.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					startService(svc);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent paIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(paIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent pIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(pIntent);
				}
			} else if (id == R.id.prev) {
				if (serviceHasThisPlaylist()) {
					Intent pIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(pIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter ad = recyclerView.getAdapter();
						if (ad != null) {
							ad.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio514026.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (serviceHasThisPlaylist()) {
					Intent nIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter ad = recyclerView.getAdapter();
						if (ad != null) {
							ad.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio514026.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it. A
	 * null or empty message, as sent by the menu items, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is shuffled first. The service's list is shuffled only when its order
	 * differs from the local one: when onServiceConnected has made both fields the same object,
	 * the first shuffle has already reordered it and a second one is skipped.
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

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
	 * the accent colour, and ALL_TRACKS the plain icon in the accent colour. Nothing happens when
	 * the layout has no indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}
		int accentColor = this.accentColor;
		int secondaryColor = this.secondaryColor;
		switch (repeatMode) {
		case OFF:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * SEQUENTIAL sets the icon and tints it with the secondary colour; SHUFFLE keeps the current
	 * drawable and tints it with the accent colour. Both reach the shared setColorFilter below,
	 * while the default branch returns after tinting.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int accentColor = this.accentColor;
		int secondaryColor = this.secondaryColor;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			accentColor = secondaryColor;
			break;
		case SHUFFLE:
			accentColor = this.accentColor;
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Make sure share option is as desired.
		if (showShareAction) {
			// The share item is forced into the action bar with its icon.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Also adjust refresh item.
		if (needRefreshAction) {
			// The refresh item is kept only for expandable playlists, and a spinner requested
			// before the menu existed is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles menu actions. The repeat items act only when a playlist exists. Refresh stores the
	 * list position before expanding, and share builds its text from the service's track or from
	 * the playlist's current item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String message;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio514026.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			message = null;
			setShuffleMode(shuffleMode, message);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			message = null;
			setShuffleMode(shuffleMode, message);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			// With a service track, the text is the listening_to string of the now-playing text
			// followed by the uri of a remote item. Otherwise it is built from the playlist's
			// current item, with the app name as the last resort.
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores its action as the group id and the row position as the item id, which is
	 * how onContextItemSelected recovers both. Group 6 is track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound and 4 share.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			MenuItem item;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				item = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only when the device reports a phone type other than
			// none.
			if (ringtoneEnabled && hasPhoneService()) {
				item = menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				item = menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				item = menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				item = menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row position. The three sound entries
	 * first need write-settings access, then storage permission, before setRingtoneFromItem runs;
	 * other groups act on the cache service or the player directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {

			boolean handled = true;
			Intent svc = null;

			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog so that onPrepareDialog finds it
						// and starts the fetch.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				// Set current item as ringtone.
				if (ringtoneEnabled) {
					// On API 23 and above, write-settings access comes first; requestWriteSettings
					// returns here through onActivityResult.
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_RINGTONE, position);
					}
				}
				break;
			case 2:
				// Set current item as notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				// Set current item as alarm sound.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(REQUEST_CODE_SET_ALARM, position);
					} else {
						requestWriteSettings(REQUEST_CODE_SET_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					svc = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							String nowPlaying = buildNowPlayingText(ai);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(Audio514026.this, appNameId));
							}
							svc = new Intent(Intent.ACTION_SEND);
							svc.setType("text/plain");
							svc.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Audio514026.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio514026.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (svc != null) {
						startActivity(svc);
					}
				}
				break;
			case 11:
				// Download, then play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent so the cache service can
						// start playback once the download ends. Two separate request codes keep
						// the play and load PendingIntents from matching one another.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
								Audio514026_PlaylistManager.getIntentPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
						}
						Intent loadIntent = Audio514026_PlaylistManager.createLoadIntent(this,
								"Audio514026_playlist.json");
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// The bound cache service is called directly when connected; otherwise
							// a DOWNLOAD intent carries the same uri and autoplay intent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								svc = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
								svc.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
								svc.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(svc);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio514026.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Downloads without autoplay, through the bound service when connected or
						// through a DOWNLOAD intent otherwise.
						if (cacheService == null) {
							svc = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							svc.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
							startService(svc);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it the entry does
				// nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop (groups 16 and 17) apply only when the service is on this
				// playlist and the row is its current track, and both turn off auto-resume.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						svc = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						svc = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 18:
				// Resets the saved progress of a row to 0. For the current track of this playlist
				// it also seeks the player to 0; for other rows only the cached progress changes.
				// Rows are redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter ad = recyclerView.getAdapter();
						if (ad != null) {
							ad.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletes the cached copy, through the bound service when connected or
						// through a DELETE intent otherwise.
						if (cacheService == null) {
							svc = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
							startService(svc);
						} else {
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				handled = false;
			}

			if (!handled) {
				handled = super.onContextItemSelected(item);
			}
			return handled;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Moves the local cursor to index and reads the item through the adapter. Playback starts only
	 * when both an item and a connected service exist; the service receives this playlist and the
	 * index in a play intent.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }

		AudioItem audioItem = null;
		PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
		if (ad != null) {
			audioItem = (AudioItem) ad.getItem(index);
		}

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			// Start playing.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);

			startService(intent);

			// The title view is looked up again on the next setTrackTitle.
			trackTitleView = null;

			// If not connected to service, bind here - otherwise, update controls.
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * The binder exposes the service through a reference that is read once here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateControls();

			// A service already paused on this playlist resumes blinking as soon as the activity
			// reconnects.
			if (audioService != null && serviceHasThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. If it already holds the same playlist, the
				// activity adopts the service's object, so both share one current index and order,
				// and the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// Service has no playlist: use the new one.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						// Force playlist reset.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending AutoPlayTrack is played here and reset to -1 so it runs only once;
				// otherwise a pending autoPlayFirst plays row 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache files are set and merged before CacheSyncTask starts, so the reconcile
	 * reads the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio514026_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio514026.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and cacheUpdater are reset here; cacheService itself is cleared
			// in onStop.
			cacheServiceBound = false;
			cacheUpdater = null;
		}
	};

	/**
	 * Reads cacheService into a local once, so the null test and the path lookup use the same
	 * object. A null or empty file name counts as absent.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getItemPath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * state in the background, returning whether any record changed so onPostExecute can redraw
	 * the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio514026 activity;

		@Override
		protected Object doInBackground(Object[] objects) {

			Playlist currentPlaylist = activity.playlist;
			// Read once, since onStop clears the activity's field while this runs.
			AudioCacheService cacheService = activity.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean storeCacheFiles = CacheSettings.isCacheEnabled();
				boolean alwaysDownload = CacheSettings.isAutoDownloadEnabled();
				// With a service, records are also matched to playback; without one, only the
				// pinned flags and the DOWNLOADED state are checked.
				if (activity.audioService != null) {
					boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem pendingOrPlayingItem;
					if (servicePlaying) {
						pendingOrPlayingItem = activity.audioService.getCurrentItem();
					} else {
						pendingOrPlayingItem = AudioItem.empty();
					}
					// isCancelled is checked on each iteration so the cancel(true) from onStop
					// ends the loop early.
					for (int index = 0, cnt = activity.playlist.size();
						 index < cnt && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String mediaUrl = audioItem.uri;
							boolean playingOrPending = audioItem.isSameAs(pendingOrPlayingItem);
							if (cacheService.containsItem(mediaUrl)) {
								CacheItem itemState = cacheService.getCacheItem(mediaUrl);
								// A pinned item whose file is gone, or any pinned item while
								// caching is off, loses its pin. An unpinned DOWNLOADED item is
								// pinned when its file exists and reset to NONE otherwise.
								if (itemState.pinned) {
									if (!(storeCacheFiles && activity.isCachedFilePresent(itemState.fileName))) {

										// Cached file has been deleted.  Delete cached flag.
										cacheService.setItemFlag(mediaUrl, false);
										changed = true;
									}
								} else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
									if (storeCacheFiles && activity.isCachedFilePresent(itemState.fileName)) {
										cacheService.setItemFlag(mediaUrl, true);
									} else {
										cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = itemState.state;
								// With auto-download on, QUEUED items that can be downloaded and
								// are not live streams are downloaded now. A PLAYING or STREAMING
								// record for an item that is not the current one becomes STOPPED.
								if (alwaysDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!servicePlaying || !playingOrPending)) {
									cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states leave it as it is.
							if (servicePlaying && playingOrPending) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					for (int index = 0, cnt = activity.playlist.size();
						 index < cnt && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String mediaUrl = audioItem.uri;
							if (cacheService.containsItem(mediaUrl)) {
								CacheItem itemState = cacheService.getCacheItem(mediaUrl);
								if (itemState.pinned) {
									if (storeCacheFiles && activity.isCachedFilePresent(itemState.fileName)) {
										continue;
									}

									// Cached file has been deleted.  Delete cached flag.
									cacheService.setItemFlag(mediaUrl, false);
								} else {
									// Only DOWNLOADED items are looked at here; an item whose
									// pinned file still exists is skipped with no change.
									if (itemState.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storeCacheFiles && activity.isCachedFilePresent(itemState.fileName)) {
										cacheService.setItemFlag(mediaUrl, true);
									} else {
										cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService svc = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object o) {
			// The background result is a Boolean; the rows are redrawn only when a record changed
			// and the task was not cancelled.
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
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
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * restores the saved scroll. A pending auto-play runs only when the service is stopped, or
	 * paused on another playlist, so a track of this playlist that the user paused is not
	 * replaced.
	 */
	void refreshList() {

		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter ad = recyclerView.getAdapter();
		if (ad == null) {
			ad = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514026);
			recyclerView.setAdapter(ad);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !servicePlaying)) {
					playTrackAt(autoPlayTrack);
				}

				// AutoPlayTrack is reset even when nothing was played, so the extra is consumed
				// once.
				autoPlayTrack = -1;
				autoPlayFirst = false;
				return;
			} else if (autoPlayFirst) {

				boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !servicePlaying)) {
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the main thread, so it may be
	 * called from a task callback.
	 */
	protected void showTrackInfo(final AudioItem item,
								 final StreamInfo streamInfo) {

		taskGetTrackInfo = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// For example, a stream item "Radio" whose song title is "X" gets the title
					// "Radio", a blank line, then "X". Its stream section lists online status,
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String SEP = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() <= 0 ? item.title :
								item.title + SEP + SEP + streamInfo.getSongTitle();
						trackInfoShoutcast = getString(streamInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + SEP +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners) + SEP +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + SEP +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + SEP +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						// Empty stream info shows only the item title, and the stream section is
						// hidden as an empty string.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)"; a remote item then gets a space and its uri appended. Without a title the
	 * uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String str = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					itemTitle += " (";
					if (haveArtist) {
						itemTitle += artist;
						if (haveAlbum) {
							itemTitle += ", " + album;
						}
						if (haveYear) {
							itemTitle += ", " + year;
						}
					} else {
						if (haveAlbum) {
							itemTitle += album;
							if (haveYear) {
								itemTitle += ", " + year;
							}
						} else {
							itemTitle += year;
						}
					}
					itemTitle += ")";
				}
				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				str = itemTitle;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					str = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, str);
	}

	/**
	 * Null or empty messages are ignored.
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
	 * Request codes 1 to 3 are shared by the permission request, the switch below and
	 * onRequestPermissionsResult, so each maps back to one RingtoneManager type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * Identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * pendingRequestCode and pendingPosition carry the request across the asynchronous grant.
	 * When the permission is already granted, the action runs at once and both are cleared.
	 */
	private void ensureStoragePermission(int requestCode, int position) {

		pendingRequestCode = requestCode;
		pendingPosition = position;

		// When the permission is missing, the rationale dialog or the system request runs, and the
		// answer comes back to onRequestPermissionsResult with the same request code. When it is
		// already granted, the request code is mapped straight to a ringtone type.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio514026.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid row exist,
	 * that the item is not a live stream, and that a ringtone needs a phone. On success it sends
	 * the item, its folder and the type to SetRingtoneService, which reports back through the
	 * ringtone broadcasts.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the alarm, ringtone and notification types to their display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The stored pendingPosition is used because the permission callback carries only the request
	 * code. An empty grantResults array counts as a denial, and the pending fields are cleared
	 * after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Below API 23 no runtime write-settings access exists, so this is true there.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the request first, because the system settings screen returns only a request code.
	 * Declining or cancelling the dialog clears it.
	 */
	private void requestWriteSettings(int requestCode, int position) {

		pendingRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * After the settings screen, a granted permission continues to the storage step with the
	 * stored request; a denial drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					ensureStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when no TelephonyManager is available and false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {

		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = true;
		if (mgr != null) {
			int phoneType = mgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * -1 means no track is waiting to auto-play; set from the launch intent in onCreate.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick shows or hides the current time according to blinkVisible and then flips it, so
	 * the time alternates while playback is paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
	 * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set from the stream task's error callback and saved across recreation; volatile makes a
	 * write from the callback's thread visible to later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * False for a null url or one equal to lastBadHtml, which makes onPrepareDialog skip the
	 * stream query for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared when results arrive.
	 */
	MetadataTask taskGetTrackInfo;

}
