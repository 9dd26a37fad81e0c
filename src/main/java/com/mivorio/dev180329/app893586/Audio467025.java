/*
 * Plays a list of audio tracks on one screen. The tracks appear in a RecyclerView, with play,
 * pause, previous and next buttons, shuffle and repeat indicators, a seek bar and time labels.
 * Playback runs in AudioService, which is bound in onStart and unbound in onStop. The service
 * reports state, position and now-playing text through local broadcasts to AudioServiceReceiver,
 * and commands go back to it as startService intents. The list is built straight from resource
 * arrays, or, when it is expandable, it is loaded, expanded and saved as JSON by
 * Audio467025_PlaylistManager, whose result broadcasts PlaylistManagerReceiver folds into the
 * shown list and the service. Shuffle and repeat modes persist in shared preferences, and a second
 * bound AudioCacheService, reconciled by CacheSyncTask, tracks downloads behind the long-press
 * menu.
 */
package com.mivorio.dev180329.app893586;

import android.Manifest;
import android.app.Activity;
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
 * Serves as its own adapter's click and long-press listener and as the click listener for the
 * player buttons. The playlist field is the list shown here, while audioService holds the list
 * actually playing. Most UI decisions compare the two through serviceHasThisPlaylist, so a service
 * busy with some other list leaves this screen's controls idle.
 */
public class Audio467025 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * The list shown on this screen. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, and the manager broadcasts may replace it with a
	 * freshly loaded or expanded list.
	 */
	private Playlist playlist;
    /**
     * Track index to start once both the list and the service are ready, read from the
     * AutoPlayTrack intent extra. -1 means none, and each consumer sets it back to -1 after one
     * attempt, so it fires at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * When true, track 0 starts once the list and service are ready. onCreate sets it false, and
     * refreshList and onServiceConnected clear it after use, with autoPlayIndex taking precedence
     * when both are set.
     */
    private boolean playOnLoad;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private int toolbarColor;
	private int iconColor = -536870913;
	private int indicatorColor = -536870913;

	private static boolean enabledFlag = true;
    /**
     * Delegates to the static parentChecker, which every instance of this class shares, passing
     * the fixed key "material" along with this activity.
     */
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio467025_activity_title);
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band", year "1999" and an empty
     * album give "Song (Band, 1999)", plus a space and the URI when isRemote is true. Without
     * a title the URI alone is used, and a null item gives an empty description. The result always
     * goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
		// Ensure any applicable artist,album, year, etc. has
		// parentheses, and add the track URL if it's non-empty.
		String description = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// Append the description
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				description = item.isRemote() ? (title + (title.length() > 0 ? " " : "") + item.uri) : title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Static, so one checker instance serves every Audio467025 screen for the life of the process.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Reads the parent class names from the activity_000_classes string array resource on each
     * call.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Request codes 1 to 3 each serve three roles: context-menu group id, runtime-permission
	 * request code, and the code that setAsSoundWithPermission maps to a RingtoneManager type. One
	 * value therefore routes a menu choice, a permission result and a write-settings return to the
	 * same sound type.
	 */
	private static final int REQUEST_CODE_CUSTOM_RINGTONE = 1;
	private static final int REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_CUSTOM_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_SHARE = 4;
	private static final int REQUEST_CODE_TRACK_INFO = 6;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a sound request across the permission dialog,
	 * the system permission prompt and the write-settings screen. -1 means nothing pending, and
	 * the paths that complete or cancel a request reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held.
	 * Without that permission, it stores the request, shows a rationale dialog when the system
	 * asks for one, and requests the permission. onRequestPermissionsResult then finishes the job
	 * from pendingTrackIndex. With the permission already granted, it maps the request code to a
	 * RingtoneManager type and calls setTrackAsSound at once.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								// pendingRequestCode equals requestCode at this point, so the
								// system answer comes back under the code that
								// onRequestPermissionsResult switches on.
								case DialogInterface.BUTTON_POSITIVE:
									// Ok. Request the permission.
									ActivityCompat.requestPermissions(Audio467025.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// showPermissionDialog hands this listener to both buttons, so the
								// negative button and any other id fall here and drop the pending
								// request.
								default:
									// Cancel.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						} );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			// Returns without clearing the pending fields, because the permission result arrives
			// later and still needs pendingTrackIndex.
			return;
		}

		// Permission previously granted.
		switch (requestCode) {
		case REQUEST_CODE_CUSTOM_RINGTONE:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_CUSTOM_ALARM_SOUND:
			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50 ;

	/**
	 * Shows an explanation and, on OK, opens the system screen where this package can be allowed
	 * to modify system settings. The answer arrives in onActivityResult under
	 * REQUEST_CODE_CHANGE_WRITE_SETTINGS, which retries setAsSoundWithPermission with the stored
	 * code and track index. Cancel or back clears both pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							//Open the specific App Info page:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI makes the settings screen open on this app's own
							// entry rather than on a general list.
							intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
							startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
	}

	/**
	 * Before API 23 (M) there is no such runtime check, so writing system settings counts as
	 * allowed. From M on, the answer comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as a phone. The ringtone menu entry and the ringtone path of
	 * setTrackAsSound both depend on this.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telman != null) {
			switch (telman.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				result = false;
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
			case TelephonyManager.PHONE_TYPE_GSM:
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * True only in the MEDIA_MOUNTED state. MEDIA_MOUNTED_READ_ONLY, removed and other states all
	 * give false, and setTrackAsSound then shows the no-storage toast.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis in
	 * the MAX_AGE_MILLISECS extra. Callers pass DAY_IN_MILLIS normally and 0 when track info is
	 * being restored. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the second case starts an expansion instead.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.LOAD", null, this, Audio467025_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467025_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Resource id of the app name, looked up once in onCreate and used only for the fallback share
	 * text; -1 until then.
	 */
	int appNameId = -1;
	/**
	 * The visibility the next blink tick applies to the current time label; each tick flips it.
	 */
	private boolean blinkVisible;

	// Toggles the current time text on each tick so that it blinks
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		// Applies blinkVisible and then inverts it, so successive ticks alternate shown and
		// hidden. Ticks do nothing before the label has been looked up.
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
	 * Updates the seek bar and current time once, then reschedules itself every 1000 ms while the
	 * service is playing. It stops by itself when playback stops, or when the service or the bar
	 * is gone. A position of -1 is written to the bar as is, and the label shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting through the seek bar runs the next tick on the UI thread one second
					// later.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Lower-cases the type name and adds a suffix: "Audio" becomes "audio" and the result is
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );


		setToolbarTitle(R.string.Audio467025_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The controls come from a stub. If inflation returns nothing the stub is hidden, and
		// later findViewById calls for the controls return null, which every control helper
		// tolerates.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached, because setPlayPauseVisible toggles them often.
		// The other buttons only need this activity as their click listener.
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

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// recyclerView is used without null checks in many later methods, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Becomes true when the info dialog was showing, or a metadata lookup was running at save
		// time. It selects the max age passed to the file load below.
		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			// Restores the last status page that failed, so isNewHtml keeps skipping lookups that
			// match it.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// statusText is the title text at save time. Restoring it before the service binds
			// keeps that title, and updatePlayerUi later only replaces it when it is missing or
			// reads no_track.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

        Intent intent = getIntent();

        if (intent != null) {
        	// A missing AutoPlayTrack extra leaves -1, so no track starts automatically.
        	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

        	boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // While the manager is loading or expanding, a result broadcast is already on its way, so
        // no second request is made.
        if (!Audio467025_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio467025_track_types, R.array.Audio467025_track_files);

        	if (playlistExpandable) {
        		needRefreshAction = true;

        		// Example: on a normal launch the max age is DAY_IN_MILLIS. After a rotation with
        		// the info dialog open, or a lookup in progress, it is 0.
        		loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? android.text.format.DateUtils.DAY_IN_MILLIS : 0);
        	} else {
        		// A non-expandable list is built synchronously from four parallel resource arrays
        		// (files, titles, descriptions and types), carrying the stored shuffle and repeat
        		// modes, and is shown immediately.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        		// expandPlaylist sets the same key, so lists built either way carry one identity
        		// for this screen.
        		expander.key = "Audio467025/playlist_36";

        		Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                		R.array.Audio467025_track_files,
                		R.array.Audio467025_track_titles,
                		R.array.Audio467025_track_descriptions,
                		R.array.Audio467025_track_types);

        		resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        		resourceExpander.shuffleMode = getShuffleMode();
        		resourceExpander.repeatMode = getRepeatMode();
        		resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
        	}
        } else {
        	// Only a fresh start recomputes the flags. After recreation the bundle has already
        	// supplied playlistExpandable and needRefreshAction.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio467025_track_types, R.array.Audio467025_track_files);
        		needRefreshAction = playlistExpandable;
        	}

	        // A pending expansion shows the refresh spinner, while a pending load does not.
	        if (Audio467025_PlaylistManager.isExpanding(this)) {
	        	showRefreshSpinner();
	        }
        }

		// Make the hardware volume control change music player volume (instead of ring volume)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembers the rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the icon colour from the toolbar theme, instead
        // of from a swatch.
        applyToolbarColors(-1);
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed in only
	 * one place silently loses that state.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Records the text in statusText even when no title view exists, so it is still saved and
	 * restored. The view is looked up on demand and cached until onStop clears it.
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
	 * Looks up the label on first use and caches it. Without that view the call does nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Same on-demand lookup as setCurrentTimeText, for the total-duration label.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Puts the bar at 0 and the label at 0:00, looking up the bar first if onStop or a rotation
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Reads the stored repeat mode first. The fallbacks (the shown list, the service, then OFF)
	 * apply only when loadRepeatMode returns null, which happens only when there are no
	 * preferences. An unset value already reads as OFF.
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
	 * Mirrors getRepeatMode: stored value first, then the shown list, the service, and finally
	 * SEQUENTIAL, which is also the default of an unset preference.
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

	/**
	 * Applies the mode to the shown list and to the service's list, shuffling each on SHUFFLE. It
	 * then updates the indicator, stores the mode under PLAYLIST_MODE and shows the message when
	 * one is given. Switching to SEQUENTIAL only sets the field, and no reordering happens in this
	 * method.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when hasSameOrder is false or this screen has no list,
			// so a list both hold is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and to the shown list, updates the indicator and stores it
	 * under REPEAT_MODE. A null or empty message shows no toast, which is how the options menu
	 * entries call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Named preferences file for shuffle and repeat. The list scroll position instead lives in the
	 * activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.AudioActivity";
	private static final String LIST_INDEX = "listIndex";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * An unset value reads as SEQUENTIAL. A stored string that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			String playlistMode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
		}

		return shuffleMode;
	}

	/**
	 * An unset value reads as OFF. A stored string that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			String playlistMode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(playlistMode);
		}

		return repeatMode;
	}

	/**
	 * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
        // Restore list scroll state
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	}

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. It also saves the
     * shown list's player state name and current index. onPause calls it, and so does the refresh
     * action before it expands the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
            }

            SharedPreferences settings = getPreferences( Activity.MODE_PRIVATE );

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt( LIST_INDEX, listIndex );

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name() );
                        editor.putInt("currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
	}

	/**
	 * Marks the position current in the shown list and hands that list to the service. It then
	 * clears resume state and sends the service's play action with the index. Nothing happens when
	 * the adapter has no item at the position or no service is bound. If the binding was lost it
	 * rebinds with the same intent, and otherwise it refreshes the controls at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.resumePosition = 0;
        	audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
            startService(startIntent);
        	// Dropping the cached title view makes the next setTrackTitle look it up again.
        	trackTitleView = null;

        	// serviceBindPending stops onStart from starting a second bind while this one is still
        	// outstanding.
        	if (!serviceBound) {
            	serviceBindPending = true;
        		bindService( startIntent, playerConnection, BIND_AUTO_CREATE ) ;
        	} else {
        		updatePlayerUi();
        	}
        }
    }

	// This callback is invoked when the user clicks *anywhere* on one of the RecyclerView items
	@Override
    public void onItemClick( int position ) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		} else {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// This callback is invoked when the user long-presses *anywhere* on one of the RecyclerView items
	@Override
    public void onCreateContextMenu( ContextMenu menu, int position ) {
		// Builds the long-press menu for a row. The group id carries the action's request code and
		// the item id carries the row position, which onContextItemSelected reads back. Track info
		// needs a non-null item, the ringtone entry needs ringtoneEnabled and a phone radio, and
		// the notification, alarm and share entries follow their own flags.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(REQUEST_CODE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(REQUEST_CODE_CUSTOM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(REQUEST_CODE_CUSTOM_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(REQUEST_CODE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
	    // Dispatches on the group id and treats the item id as the playlist position. Sound
	    // entries may first need write-settings permission, share builds a plain-text intent, and
	    // cache entries download, cancel or delete through the cache service, either bound or by
	    // intent. Play, pause, stop and reset act on the audio service, and track info opens the
	    // progress dialog that starts the lookup. Unknown groups and id -1 go to the superclass.
	    int id = menuItem.getItemId();

	    if (id != -1) {
	        // Click on submenu.
	    	boolean recognized = true;

	        switch (menuItem.getGroupId()) {
	        case REQUEST_CODE_CUSTOM_RINGTONE:
	            if (ringtoneEnabled) {
	            	// Below API 23 the write-settings step is skipped. The storage permission is
	            	// still checked inside setAsSoundWithPermission.
	            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
	            		setAsSoundWithPermission(REQUEST_CODE_CUSTOM_RINGTONE, id);
	            	} else {
	            		requestWriteSettingsPermission(REQUEST_CODE_CUSTOM_RINGTONE, id);
	            	}
	            }

	            break;
	        case REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND:
	            if (notificationEnabled) {
	            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
	            		setAsSoundWithPermission(REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND, id);
	            	} else {
	            		requestWriteSettingsPermission(REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND, id);
	            	}
	            }

	        	break;
	        case REQUEST_CODE_CUSTOM_ALARM_SOUND:
	            if (alarmEnabled) {
	            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
	            		setAsSoundWithPermission(REQUEST_CODE_CUSTOM_ALARM_SOUND, id);
	            	} else {
	            		requestWriteSettingsPermission(REQUEST_CODE_CUSTOM_ALARM_SOUND, id);
	            	}
	            }

	        	break;
	        case REQUEST_CODE_SHARE:
	            if (shareEnabled) {
	        		Intent shareIntent = null;

	        		if (playlist != null) {
		        		AudioItem item = playlist.getItem(id);

		        		if (item != null) {
		        			// Ensure any applicable artist,album, year, etc. has
		        			// parentheses, and add the track URL if it's non-empty.
		        			String description = describeItem(item);

		        			// An empty description falls back to the app name in the same
		        			// listening_to format.
		        			if (description.length() == 0) {
		        				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
		        			}

		        			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        			shareIntent.setType("text/plain");
		        			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

	    	// Downloads the track and passes a pending play intent as the autoplay intent. It
	    	// carries the index, player type 0, playlist id, the manager's prefs name, the title
	    	// when present, and a pending service intent that reloads the playlist file.
	    	case REQUEST_CODE_CACHE_ITEM:
	        	if (playlist != null) {
	        		AudioItem item = playlist.getItem(id);

	        		// Live streams and items that are not downloadable are skipped without a
	        		// message.
	        		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	        			// Each PendingIntent gets its own code from RequestCodes.next, so it is
	        			// not matched to an earlier PendingIntent whose intent differs only in
	        			// extras.
	        			int requestCode = RequestCodes.next();
	        			Playlist queue = playlist;
	        			String title = item.title;

	                    Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, Audio467025.this, AudioService.class);
	                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", id);
	                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

	                    if (queue != null) {
	                    	playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", queue.id);
	                    }

	                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467025_PlaylistManager.getPrefsName());

	                    if (title != null && !title.isEmpty()) {
	                    	playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
	                    }

	                    Intent loadIntent = Audio467025_PlaylistManager.createLoadIntent(this, "Audio467025_playlist.json");

	                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

	                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
	                    		playIntent, 0);

	                	if (playPendingIntent != null) {
	                		// With the cache service bound the download is called directly;
	                		// otherwise a DOWNLOAD intent starts the service with the same URI and
	                		// autoplay data.
	                		if (audioCacheService != null) {
	                	        audioCacheService.download(item.uri, false, true, playPendingIntent);
	                		} else {
		                        Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

		                        i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
		                        i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
		                        i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playPendingIntent);
		                        startService(i);
	                		}

	                        getEventName();
	                        getActivityTitleForAnalytics();
	                	} else {
	                		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                	}
	        		}
	        	}

	    		break;
	    	// Queues a download with AUTOPLAY false, so the track does not start when the file
	    	// arrives.
	    	case REQUEST_CODE_CACHE_ANY:
	    		if (playlist != null) {
	        		AudioItem item = playlist.getItem(id);

	        		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	        			if (audioCacheService == null) {
		                    Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

		                    i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
		                    i.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
		                    startService(i);
	        			} else {
	        				audioCacheService.downloadFile(item.uri);
	        			}
	        		}
	        	}

	    		break;
	    	case REQUEST_CODE_CANCEL_CACHED:
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem item = playlist.getItem(id);

	        		if (item != null) {
	        			audioCacheService.cancelDownload(item.uri);
	        		}
	        	}

	    		break;
	    	case REQUEST_CODE_DELETE_CACHED:
	        	if (playlist != null) {
	        		AudioItem item = playlist.getItem(id);

	        		if (item != null) {
	        			if (audioCacheService == null) {
		                    Intent i = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

		                    i.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
		                    startService(i);
	        			} else {
	        				audioCacheService.deleteCached(item.uri);
	        			}
	        		}
	        	}

	    		break;
	    	case REQUEST_CODE_PLAY:
			case REQUEST_CODE_PLAY_CACHED:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();

				break;
	    	// Rewinds a track. If the row is the service's current track in the same list, the
	    	// player clears resume state, seeks to 0, and the cache service's setProgress2 gets 0
	    	// for its URI. For any other row only setProgress2 is called, so without a bound cache
	    	// service nothing changes. The list is redrawn only when something changed.
	    	case REQUEST_CODE_RESET:
				if (audioService != null && playlist != null) {
					// The row counts as playing only when the shown list is the service's list and
					// the row is its current index.
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					boolean changed = false;

					// Reset current track
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}

						changed = true;
                    } else if (audioCacheService != null) {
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
	    	case REQUEST_CODE_STOP:
	        	if (audioService != null) {
					boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);

					// Stop current track
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

	                    // Stop and pause send only when the row is the service's current track, so
	                    // a long-press on another row never stops the player.
	                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
					}
	        	}

	    		break;
	    	case REQUEST_CODE_PAUSE:
	        	if (audioService != null) {
	        		boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(id);

		        	// Don't play current track again next start
					if (isPlaying) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
	        	}

	    		break;
	    	case REQUEST_CODE_TRACK_INFO:
	        	if (playlist != null) {
	        		AudioItem item = playlist.getItem(id);

	        		if (item != null) {
	        			// The item is kept for onPrepareDialog, which starts the metadata task
	        			// when the progress dialog is shown.
	        			trackInfoItem = item;
        				showDialog(DIALOG_PROGRESS_TRACK_INFO);
	        		}
	        	}

	    		break;
	        default:
	        	recognized = false;

	        	break;
	        }

	        // Returns true for every recognised group, even when its feature flag or a missing
	        // list made it do nothing.
	        if (!recognized) {
		        return super.onContextItemSelected(menuItem);
	        }

	        return true;
	    }

	    return super.onContextItemSelected(menuItem);
	}

	/**
	 * Handles the player bar and the two indicators. Play hands the shown list to the service and
	 * starts its current index, or 0 with no list. Previous and next go through the service only
	 * when it holds this list; otherwise they move the shown list's cursor and redraw. The shuffle
	 * indicator toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each
	 * with a toast.
	 */
	public void onClick(View v) {
		if (v != null) {
	        switch (v.getId()) {
	        case R.id.play:
	        	if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            // Clearing the resume position makes the service start the chosen track from
		            // the beginning.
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
	        	if (serviceHasThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
		        } else {
		        	if (playlist != null) {
			        	// Without the service only the shown list's cursor moves, so the
			        	// highlighted row changes but nothing plays.
			        	playlist.previous();

	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
		        	} else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        }

	            break;
	        case R.id.next:
	        	if (serviceHasThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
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

	            break;
	        case R.id.indicator_shuffle:
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();

	        	// Any mode other than SEQUENTIAL counts as shuffled, so the next tap turns shuffle
	        	// off.
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	        		// Toggle to shuffle mode now
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
	        				getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		// Toggle to sequential mode now
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
	        				getString(R.string.audio_shuffle_is_off));
	        	}

	    		break;
	        case R.id.indicator_repeat:
	        	Playlist.RepeatMode repeat = getRepeatMode();

	        	switch (repeat) {
	        	case OFF:
	        		// Sequential, set to single track repeat
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
	        				getString(R.string.repeating_current_song));

	            	break;
	        	case ONE_TRACK:
	        		// Repeat current track, set to repeat playlist
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
	        				getString(R.string.repeating_all_songs));

	        		break;
	        	case ALL_TRACKS:
	        		// Repeat playlist, set to sequential mode
	        		setRepeatMode(Playlist.RepeatMode.OFF,
	        				getString(R.string.repeat_is_off));

	        		break;
	        	}

	    		break;
        	}
		}
	}

	/**
	 * Hands the shown list to the manager through its static current-playlist slot, then starts a
	 * SAVE of the JSON file. No playlist extra is sent, so setCurrentPlaylist must run before
	 * startService.
	 */
	private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.SAVE", null, this, Audio467025_PlaylistManager.class);

        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467025_playlist.json");

        Audio467025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
	}

	/**
	 * Refreshes the seek bar, times, title and play or pause button from the service. When the
	 * service holds this list, it enables the bar, sets max to the duration and progress to the
	 * position, starts the one-second refresh while playing, and installs a listener that seeks on
	 * user drags. Otherwise it disables and zeroes everything, shows no_track, stops blinking and
	 * redraws the list.
	 */
	private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
        	if (audioService != null && serviceHasThisPlaylist()) {
        		seekBar.setEnabled(true);

		    	if (audioService.hasTrack()) {
					// Max is the duration in ms, so values from getPosition map straight onto
					// the bar.
					seekBar.setMax(audioService.getDuration());

					// The now-playing text replaces the title only when no title view is cached,
					// no text is stored, or the text reads no_track. An error or status message
					// already shown therefore stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// -1 means the duration is unknown, and the total label then shows 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// No track loaded
					seekBar.setProgress(0);
				}

		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   		    public void onStartTrackingTouch(SeekBar sb) {
		   		    	// Do nothing
		   		    }

		   		    public void onStopTrackingTouch(SeekBar sb) {
		   		    	// Do nothing
		   		    }

		   		    // Only user drags seek. The one-second refresh calls setProgress too, but
		   		    // those calls arrive with fromUser false. A drag while the service plays
		   		    // another list still moves the label without seeking.
		   		    public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
		   		    	if (fromUser && audioService != null) {
		   		    		if (serviceHasThisPlaylist()) {
		   		    			audioService.seekTo(pos);
		   		    		}

		        			setCurrentTimeText(TimeFormatter.format(pos));
		        		}
		        	}
		        }
		    ) ;
	        	setPlayPauseVisible(audioService.isPlaying());
	        } else {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	setPlayPauseVisible(false);
	        	setCurrentTimeText("0:00");
	        	setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
        }
	}

	/**
	 * serviceBound is set in onServiceConnected. serviceBindPending covers the gap between
	 * bindService and that callback, and onStop clears both on unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private LocalBroadcastManager localBroadcastManager;

	
	/**
	 * On connect it takes the service from the binder's reference and syncs the controls, blinking
	 * the time when paused. If the service already holds the same non-empty list, this screen
	 * adopts the service's instance so both share one cursor. If the service has no list or an
	 * empty one, it is given this one. A pending auto-play then runs, autoPlayIndex before
	 * playOnLoad, and the indicators are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binderBridge) {
	        audioService = (AudioService) ((ServiceBinder)binderBridge).serviceReference.get();
	        serviceBound = true;

			// If the player is already playing this track, synchronize the player state 
	    	updatePlayerUi();

	    	if (audioService != null && serviceHasThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
	    	}

	    	if (playlist != null && audioService != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();

	    		if (servicePlaylist != null && servicePlaylist.size() != 0) {
	    			if (playlist.isSamePlaylist(servicePlaylist)) {
		    			// Already playing this playlist
		    			playlist = servicePlaylist;
			        	audioService.resumePosition = 0;
			        	audioService.setAutoResume(false);

		    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		    			if (adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
	    			}
	    		} else {
	    			// Set service to play this playlist by default
	    			audioService.setPlaylist(playlist);
		        	audioService.resumePosition = 0;
		        	audioService.setAutoResume(false);
	    		}

				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					playOnLoad = false;
	            } else if (playOnLoad) {
					playTrackAt(0);
					playOnLoad = false;
	            }
	    	}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
	    }

	    // Only clears the flag. audioService keeps its reference until onDestroy.
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

	/**
	 * True only when both lists exist and isSamePlaylist matches them. Most UI code uses it to
	 * ignore a service that is playing some other screen's list.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Syncs the new playlist with the service's current track and playback state
	// before handing it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// This branch runs when the service's list is not equal to the shown one. If the
				// service is on some other playlist, it returns early and leaves the service
				// untouched. Otherwise the new list's cursor is moved to the service's current
				// track.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service list's current index is trusted only when its item matches the
					// service's current item. Otherwise the track is found in the new list, first
					// by item and then by URI. Example: the service plays B at index 3, and the
					// new list has B at 5, so the cursor becomes 5.
					int listIndex = servicePlaylist.getCurrentIndex();

					if (listIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							listIndex = newPlaylist.indexOf(item);

							if (listIndex == -1) {
								listIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							listIndex = -1;
						}
					}

					// When the track cannot be found, -1 is not a valid index, and the new list's
					// cursor stays where it was.
					if (newPlaylist.isValidIndex(listIndex)) {
						newPlaylist.setCurrentIndex(listIndex);
					}
				}

				// Copies the service's playback state into the new list before handing it over.
				newPlaylist.playerState = audioService.getState();
			}

			// The service gets the new list even when it held none before.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public void onDestroy() {
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        stopTimeBlink();
		
		super.onDestroy();
	}

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * On connect it sets the cache service's current file, merges this screen's own cache file
	 * into it, and starts a CacheSyncTask that reconciles the cache records with the shown list
	 * off the UI thread.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binderBridge) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder)binderBridge).serviceReference.get();
	        cacheBound = true;
			// The current file is set before the merge, so this screen's entries are merged into
			// that file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio467025_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio467025.this;
			cacheSyncTask.execute();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        trackInfoLoader = null;
	    }
	};

	/**
	 * Expands the refresh action view as a spinner. If the menu does not exist yet,
	 * progressWhenReady asks onCreateOptionsMenu to start it once the menu is built.
	 */
	private void showRefreshSpinner() {
		boolean wait = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			wait = false;
		}

		// Wait for the MenuItem to be created by onCreateOptionsMenu
		progressWhenReady = wait;
	}

	/**
	 * Collapses the spinner and clears any deferred request, so a later menu build does not start
	 * it again.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * True when the resource track types need expansion by the manager. It decides between loading
	 * the file and building the list directly, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;

	/**
	 * Seeds the manager's current-playlist slot with a list carrying only this screen's key,
	 * source, modes and owner. It then asks the manager to expand the four resource arrays into it
	 * and save the JSON file afterwards. The outcome returns as PLAYLIST_EXPANDED, or as ERROR
	 * with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio467025_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio467025/playlist_36";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio467025_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467025_track_files);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467025_track_titles);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467025_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467025_track_types);
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467025_playlist.json");
		expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshSpinner();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			// Remember for later to kill the spinner
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeat) {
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

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
	    boolean consume = true;

	    switch (item.getItemId()) {
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;
	    case R.id.refresh:
	    	// The scroll row is saved first, so refreshList can reopen the expanded list at the
	    	// same row.
	    	saveListPosition();
	    	expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            break;
	    case R.id.shuffle_mode_off:
	    	// A null message shows no toast, because the submenu's check mark already shows the
	    	// choice.
	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	consume = false;
	    	break;
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	consume = false;
            break;
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
	    	} else {
	    		consume = false;
	    	}
            break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    	} else {
	    		consume = false;
	    	}
            break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    	} else {
	    		consume = false;
	    	}
            break;
	    case R.id.share: {
    		String description = "";

    		// Prefers the service's current track, with its URI appended when isRemote is
    		// true. Otherwise it describes this screen's current item. With neither, the app name
    		// fills the listening_to text.
    		if (audioService != null && audioService.hasTrack()) {
    			String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, trackTitle);
				}

    			AudioItem item1 = audioService.getCurrentItem();

    			if (item1 != null && item1.isRemote()) {
    				if (description.length() > 0) {
    					description += " ";
    				}

    				description += item1.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			description = describeItem(playlist.getCurrentItem());
    		}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);

            break;
	    }
	    case R.id.stop:
	    	if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
	    	}

            break;
	    default:
	    	consume = false;

	        break;
	    }
		    
	    return consume || super.onOptionsItemSelected(item);
	}

	/**
	 * Ids of the managed dialogs: 2 shows the finished track info, and 3 shows progress while the
	 * info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
	/**
	 * Texts shown in the info dialog. The metadata callbacks fill them, onSaveInstanceState saves
	 * them and onCreate restores them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * volatile, so a write from a task callback on another thread is seen by isNewHtml on the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	MetadataTask trackInfoTask;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it, and it is saved across
	 * rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. Non-null means a lookup is in progress, and
	 * onSaveInstanceState stores it as a Parcelable so that onCreate can see the lookup was
	 * running.
	 */
	AudioItem trackInfoItem;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

	    switch (id) {
	    case DIALOG_TRACK_INFO:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	        dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int which) {
	                		showingTrackInfo = false;
	                	}
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
	                		showingTrackInfo = false;
						}
					})
	                .create();

	        break;
	    case DIALOG_PROGRESS_TRACK_INFO:
	    	ProgressDialog progress = new ProgressDialog(this);

            dialog = progress;
	    	progress.setMessage(getString(R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running task is cancelled and cleared; with no task the dialog simply
					// closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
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
	 * Scroll offset of the info dialog's text, saved on rotation and reset to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	    switch (id) {
	    case DIALOG_TRACK_INFO:
	    	if (showingTrackInfo && trackInfoView != null) {
	    		// Set the title
	    		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

		    	if (titleText != null) {
		    		// An empty or null title shows the track_has_no_title text instead.
		    		titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
		    				? (trackInfoTitle) : getString(R.string.track_has_no_title));
		    	}

		    	// Set the artist
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

		    	// Set the album
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

		    	// Set the year
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

		    	// Set the shoutcast data
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

		    	// Set the description or message
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
		    	    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

		    	    	if (scrollView != null) {
		    	    		// The scroll is posted so it runs after layout, once the scroll view
		    	    		// knows its content height, and restores the offset saved in
		    	    		// onSaveInstanceState.
		    	    		scrollView.post(new Runnable() {
		    	    		    public void run() {
		    	    		        scrollView.scrollTo(0, trackInfoScrollY );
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
	    case DIALOG_PROGRESS_TRACK_INFO:
	    	if (trackInfoItem != null) {
	    		final AudioItem item = trackInfoItem;

	    		if (item.type.isLiveStream()) {
	    			// When item.uri equals lastBadHtml the network lookup is skipped, and the
	    			// dialog shows only the item's own details through StreamInfo.empty().
	    			if (isNewHtml(item.uri)) {
	            		trackInfoItem = item;

	            		StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
	            			public void onStreamInfo(StreamInfo info) {
	            				// Dismiss progress dialog
	            				showTrackInfo(item, info);
	            			}

	            			// A status page that could not be read (-1) or understood (-3) becomes lastBadHtml,
	            			// so isNewHtml skips that stream's lookup next time.
	            			public void onError(String html, int code) {
	            				if (code == -1 || code == -3) {
	            					lastBadHtml = html;
	            				}
	            			}
	            		};

	            		StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
	            		trackInfoTask = streamInfoTask;
	            		streamInfoTask.execute(new String[] {item.uri});
	        		} else {
	        			showTrackInfo(item, StreamInfo.empty());
	        		}
	    		} else {
		    		trackInfoItem = item;

		    		// Clears the task fields and removes the progress dialog through the
		    		// main-thread handler. When metadata arrived, it fills the fields and opens
		    		// the info dialog; null metadata only closes the progress dialog.
		    		TrackInfoCallback listener = new TrackInfoCallback() {
		    			public void onTrackInfo(TrackInfo metadata) {
		    				trackInfoTask = null;
		    				trackInfoItem = null;

		    				// Dismiss progress dialog, show result
		    				handler.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
		    					}
		    				});

		    				if (metadata != null) {
		    	    			trackInfoTitle = metadata.title;
		    	    			trackInfoAlbum = metadata.album;
		    	    			trackInfoArtist = metadata.artist;
		    	    			trackInfoYear = metadata.year;
		    	    			// Files have no stream status, so that section of the dialog is
		    	    			// hidden.
		    	    			trackInfoShoutcast = "";
		    	    			trackInfoDescription = metadata.description;
		    	    			trackInfoScrollY = 0;

		    	        		showingTrackInfo = true;
		    	        		showDialog(DIALOG_TRACK_INFO);
		    				}
		    			}
		    		};

		    		if (item.isAsset()) {
			            // Show the track
			    		AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
			    		trackInfoTask = assetInfoTask;

			    		try {
		    				String fileName = item.uri;
		    				// Asset paths are relative to the list's folder when it has one.
		    				// Example: folder "music" and file "a.mp3" open "music/a.mp3", and an
		    				// empty folder opens "a.mp3".
		    				String folder = playlist.folder;
		    				String assetFileName = fileName;

		    				if (folder != null && !"".equals(folder)) {
		    					assetFileName = folder + "/" + fileName;
		    				}

			    			AssetFileDescriptor afd = getAssets().openFd(assetFileName);
				    		assetInfoTask.execute(new AssetFileDescriptor[] {afd});
			    		} catch (IOException e) {
				    		e.printStackTrace();
		    				trackInfoTask = null;
    	                    trackInfoItem = null;

		    				// Dismiss progress dialog, show result
		    				if (handler != null) {
			    				handler.post(new Runnable() {
			    					@Override
			    					public void run() {
			    		                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
			    					}
			    				});
		    				}
			    		}
		    		} else {
			            // Show the track
			    		FileInfoTask fileInfoTask = new FileInfoTask(listener);
			    		trackInfoTask = fileInfoTask;
			    		fileInfoTask.execute(new String[] {item.uri});
		    		}
	    		}
	    	} else {
	    		// With no pending item, as after a cancel, the progress dialog removes itself on
	    		// the next main-thread turn.
	    		if (handler != null) {
		    		handler.post(new Runnable() {
		    			public void run() {
		    				removeDialog(DIALOG_PROGRESS_TRACK_INFO);
		    			}
		    		});
	    		}
	    	}

	        break;
	    default:
	        break;
	    }
	}

	/**
	 * Finishes a stream lookup. It clears the task state, then, on the handler, removes the
	 * progress dialog and fills the info fields. With real stream info, the title gains the
	 * current song after a blank line, and the status text lists online state, listeners, peak,
	 * maximum and bitrate. With the empty marker only the item title is used. Artist, album and
	 * year are blanked, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);

					// StreamInfo.empty() is compared by reference, so it marks the skipped lookup.
					if (info != null && info != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune"; an empty song leaves just "Radio".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + eol + eol + info.getSongTitle()) : item.title;
						// A non-zero status shows the online label. The listener counts, the
						// peak, the maximum and the bitrate each take one line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
				    			+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
				    			+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
				    			+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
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
		            isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the string is non-null and differs from lastBadHtml, and null always counts as not
	 * new. Example: with lastBadHtml null, any non-null URI is new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		
		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		}
		
		return isNew;
	}

	/**
	 * Reloads the content ad into the same layout once the superclass's delayed load fires.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Switches for the long-press menu entries and the share action; all start true, and no code
     * in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState ) ;
	}

	/**
	 * progressWhenReady defers the spinner until the menu exists; needRefreshAction keeps the
	 * refresh entry in the menu. Both are saved across rotation.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
    private boolean retainingInstance;
	/**
	 * The title text last set, saved and restored so a status survives recreation.
	 */
	private String statusText;

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition() ;

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);

	    	if (scrollView != null) {
	    		// The offset is read from the live view only while the dialog shows. Otherwise no
	    		// offset is saved, and onCreate restores 0.
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Preference keys for the repeat and shuffle modes in PREFS_NAME.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	@Override
    public void onStart() {
        super.onStart();

		// Re-read on each start, so a change made in preferences while stopped takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
        	serviceBindPending = true;

            Intent startIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

		// The cache service is bound alongside; cacheConnection then sets its cache files.
		if (!cacheBound) {
			// bindService returns whether the bind was accepted, and that result becomes
			// cacheBound, so onStop unbinds only an accepted binding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver to receive messages from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");

	        filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
	        filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED") ;
	        filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED") ;
	        filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR") ;
	        filter.addCategory(Intent.CATEGORY_DEFAULT) ;

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a broadcast receiver to receive messages from the setRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET") ;

	        filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT) ;

	        ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a broadcast receiver to receive messages from the PlaylistManager intent service
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_LOADED") ;

			filter.addAction("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT) ;

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // onServiceConnected calls this again once the bind completes.
        updatePlayerUi();
    }

	@Override
	public void onStop() {
		super.onStop();

		// Only expandable playlists are saved, and not while the manager is already saving or
		// expanding one.
		if (playlistExpandable && !Audio467025_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the sync stops its loops between items, because they check isCancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * SEQUENTIAL and any unlisted mode restore the plain shuffle icon tinted with the secondary
	 * indicatorColor. SHUFFLE keeps the icon and tints it with iconColor, so the active mode
	 * stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (b != null) {
			switch (mode) {
			case SEQUENTIAL:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

				break;
			case SHUFFLE:
				b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

				break;
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor. ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS keeps the plain icon, both tinted with iconColor. In ALL_TRACKS the last
	 * filter set, iconColor with SRC_IN, is the one that applies.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView b = (ImageView) findViewById(R.id.indicator_repeat);

		if (b != null) {
			switch (mode) {
			case OFF:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

				break;
			case ONE_TRACK:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

				break;
			case ALL_TRACKS:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

				break;
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				b.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	// Applies the toolbar text color to the player controls; -1 takes it from the toolbar theme
	private void applyToolbarColors(int color) {
		// With -1 and no toolbar theme, iconColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		// indicatorColor starts equal to iconColor, then becomes the theme's secondary colour
		// derived from it when a toolbar theme exists.
		indicatorColor = iconColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions; both are accepted, and no UI
	 * change follows either one.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

			if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded list replaces the shown one with the stored modes,
	 * is synced into the service, displayed and saved again. A missing file starts an expansion.
	 * An expanded list is handled the same way but is not saved here, and the spinner is hidden.
	 * An ERROR carrying ERROR_EXPANDING also hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

			if ("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set true only if we're displaying the same playlist as the service
				boolean playlistShared = true;

				// playlistShared is computed before playlist is replaced, so it describes the list
				// shown until now. It ends false when no service is bound or the service holds some
				// other playlist. It stays true when the service holds no playlist at all.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistShared = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager hands over the list through its static slot rather than in the
				// broadcast.
				Playlist loadedPlaylist = Audio467025_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override whatever modes the loaded list carried.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// audioService is non-null here, because playlistShared is false whenever it
					// is null.
					if (playlistShared) {
		        		// Set service to play this updated playlist, resuming at same track index
		        		audioService.setPlaylist(playlist);
		        		audioService.resumePosition = 0;
					}

					updatePlayerUi();

					// A paused service on this list makes the time label blink again after the
					// list swap.
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If we have no playlist, then expand
		        expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Set true only if we're displaying the same playlist as the service
				boolean playlistShared = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistShared = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio467025_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistShared) {
		        		// Set service to play this updated playlist, resuming at same track index
		        		audioService.setPlaylist(playlist);
		        		audioService.resumePosition = 0;
					}
				}

				hideRefreshSpinner();
			} else if ("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();

						break;
					}
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into UI updates, ignoring all of them while the service holds some
	 * other list. Each state change updates the controls and then redraws the list.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the
	 * message. TRACK_CHANGED is accepted with no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

	    	if (!serviceHasThisPlaylist()) {
	    		return;
	    	}

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
		    	String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
		    	intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

	        	// A missing STATE extra, or a name that is not a PlaybackState, makes valueOf
	        	// throw.
	        	switch (AudioService.PlaybackState.valueOf(state)) {
	        	case Stopped:
	        		resetProgress();
		        	setPlayPauseVisible(false);
		        	stopTimeBlink();

					// Stopped blanks the title unless it already reads no_track, in which case
					// that text stays.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle("");
					}
	        		
	        		break;
	        	case Playing:
	        	    updatePlayerUi();
	        	    setPlayPauseVisible(true);
	        	    stopTimeBlink();

	        		break;
	        	case Preparing:
				if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
	    		}

	        	    setPlayPauseVisible(true);
	        	    stopTimeBlink();

	        	    // Reset seek bar's progress to 0
		        	if (seekBar != null) {
		        		seekBar.setProgress(0);
		        	}

		        	setCurrentTimeText("0:00");

	        		break;
	        	case Paused:
	        	    setPlayPauseVisible(false);
	        	    startTimeBlink();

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
		    		int pos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

		    		seekBar.setProgress(pos);
	        		setCurrentTimeText(TimeFormatter.format(pos));
	        	}
	        } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
	        	
	        	// Empty text becomes no_track. While the player is stopped with a real title
	        	// stored, new text is replaced by an empty string.
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
	        		nowPlaying = getString(R.string.no_track);
	        	} else {
	        		// Make sure the saved text isn't overwritten
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			nowPlaying = "";
	        		}
	        	}
	        	
        		setTrackTitle(nowPlaying);
	        } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
	        	String status = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE") ;

	        	if (status != null) {
	        		setTrackTitle(status);
				}
			}
		}
	}

	private TrackInfoLoader trackInfoLoader;

	/**
	 * Checks the request, then hands the track to SetRingtoneService. It needs mounted external
	 * storage, a list, a valid index and a non-live item, and a ringtone also needs telephony.
	 * Each failure shows a toast, and the storage and live-stream toasts name the sound type. On
	 * success the service gets the item, the list folder and the RingtoneManager type, and its
	 * answer goes to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int position, int soundType) {
		boolean hasExternal = isExternalStorageMounted();

		if (hasExternal) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
				        		Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Use an explicit intent, since this activity could be destroyed during this task's lifecycle
					        Intent intent = new Intent( this, SetRingtoneService.class);

					        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
					        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", soundType);
					        startService(intent);
						}
					}
		        } else {
		        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
			} else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this,
            		getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            		Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		int strId = 0;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			strId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			strId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + soundType);
		}

		return getString(strId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_CUSTOM_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_CUSTOM_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_CUSTOM_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Starts the timer that runs blinkHelper's tick, which toggles the current time label.
	 */
	private void startTimeBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stopping also makes the label visible, since a tick may have left it hidden. Before the
	 * label is first looked up, the stop is skipped.
	 */
	private void stopTimeBlink() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One listener serves both buttons, so it must switch on the button id; back or a touch
	 * outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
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
     * Shows pause while playing and play otherwise. A service busy with some other list counts as
     * not playing, so this screen offers play.
     */
    private void setPlayPauseVisible(boolean playing) {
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
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queuing several
	 * toasts.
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

    private Toast toast = null;

	/**
	 * Creates the adapter on first use, or swaps its list, then restores the saved scroll row.
	 * With a list and a bound service it runs a pending auto-play, autoPlayIndex taking precedence
	 * over playOnLoad. Both are cleared after one attempt.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		} else {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467025));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			if (playlist != null && audioService != null) {
				// Or seek to the current track
				if (autoPlayIndex >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// The pending start runs only when the service is stopped, or paused on a
					// different playlist. Either way the request is cleared so it fires once.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						// Play or resume
						playTrackAt(autoPlayIndex);
					}

					autoPlayIndex = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						// Play or resume
						playTrackAt(0);
					}

					playOnLoad = false;
				}
			}
		}
	}

	/**
	 * Group ids for the cache and playback context actions handled in onContextItemSelected; they
	 * must stay distinct from the sound, share and track-info codes 1, 2, 3, 4 and 6.
	 */
	private static final int REQUEST_CODE_PLAY = 14;
	private static final int REQUEST_CODE_PLAY_CACHED = 15;
	private static final int REQUEST_CODE_PAUSE = 16;
	private static final int REQUEST_CODE_STOP = 17;
	private static final int REQUEST_CODE_RESET = 18;
	private static final int REQUEST_CODE_CACHE_ANY = 12;
	private static final int REQUEST_CODE_CACHE_ITEM = 11;
	private static final int REQUEST_CODE_CANCEL_CACHED = 13;
	private static final int REQUEST_CODE_DELETE_CACHED = 19;

	/**
	 * Created with the activity on the main thread, so posted runnables touch dialogs and views on
	 * that thread.
	 */
	private final Handler handler = new Handler();

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

    		PlaylistStatus status = Audio467025_PlaylistManager.readStatus(this);

		    if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    protected boolean isDetailActivity() {
    	return false;
    }

    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService service = audioCacheService;

		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getItemPath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's records with the shown list off the UI thread, then redraws
	 * the list if anything changed. A pinned entry loses its flag when its file is missing or
	 * verification is off. A downloaded unpinned entry gains the flag when its file exists, and
	 * otherwise reverts to NONE. With a bound player it also starts queued downloads, stops stale
	 * playing entries and writes the current track's live state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute. The background thread reads the list and services
		 * through it.
		 */
		Audio467025 owner;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist ownerPlaylist = owner.playlist;
			AudioCacheService cacheService = owner.audioCacheService;
			boolean anyChanged = false;

			if (ownerPlaylist != null && cacheService != null) {
				boolean verifyCached = CacheSettings.isCacheEnabled();
				boolean startQueued = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean matchesPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays some other list, AudioItem.empty() stands in, so no
					// row matches the current track.
					AudioItem currentItem = matchesPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean sameTrack = item.isSameAs(currentItem);

						if (cacheService.containsItem(uri)) {
							CacheItem cache = cacheService.getCacheItem(uri);

							if (cache.pinned) {
								// Playlist-saved track
								if (!(verifyCached && owner.isCachedFileAvailable(cache.fileName))) {
									cacheService.setItemFlag(uri, false);
									anyChanged = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// Uncommitted track
								if (verifyCached && owner.isCachedFileAvailable(cache.fileName)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								anyChanged = true;
							}

							CacheItem.CacheState state = cache.state;

							// Queued entries download only when auto-download is on. Playing or
							// streaming entries that are not the service's current track in this
							// list are marked STOPPED.
							if (startQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!matchesPlaylist || !sameTrack)) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}

						// Example: the current track playing from a local file becomes PLAYING,
						// and becomes STREAMING when streamed. A paused track becomes PAUSED, and
						// a stopped player leaves the entry unchanged through continue.
						if (matchesPlaylist && sameTrack) {
							// Sync the track's "progress" status
							CacheItem.CacheState playState;

							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}

								playState = CacheItem.CacheState.PAUSED;
							}

							cacheService.setItemStatus(uri, playState);
							anyChanged = true;
						}
					}
				} else {
					// Without a player, only the pinned and downloaded records are reconciled, and
					// the play states are left alone.
					int count = owner.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (cacheService.containsItem(uri)) {
							CacheItem cache = cacheService.getCacheItem(uri);

							if (cache.pinned) {
								// Playlist-saved track
								if (verifyCached && owner.isCachedFileAvailable(cache.fileName)) {
									continue;
								}

								cacheService.setItemFlag(uri, false);
							} else {
								if (cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								// Uncommitted track
								if (verifyCached && owner.isCachedFileAvailable(cache.fileName)) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							anyChanged = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return anyChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean is anyChanged from doInBackground; only a true value redraws the list.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
