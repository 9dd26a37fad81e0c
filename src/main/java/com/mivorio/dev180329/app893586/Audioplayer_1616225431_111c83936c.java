/*
 * Runs a playlist screen that shows a Playlist in a RecyclerView and mirrors playback in a bound
 * AudioService through play, pause, seek, shuffle and repeat controls. The playlist is either
 * built straight from resource arrays or comes from the playlist manager service, whose LOADED,
 * NOT_LOADED and EXPANDED broadcasts replace the playlist field and pass it to the audio service
 * through syncServicePlaylist. Playback changes arrive as local broadcasts, which are ignored
 * unless the service plays this playlist, plus a ticker that runs once a second while playing. A
 * second bound service keeps per-track cache state, and CacheSyncTask checks that state against
 * files on disk. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them. Context menu actions set ringtones after the write-settings and storage
 * permission steps, share a track, show track info dialogs and start downloads.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list rows and controls all end in the same playTrack and
 * service-intent paths.
 */
public class Audioplayer_1616225431_111c83936c extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Lowercases the type and adds a suffix, so "Audio" gives "audio_event".
	 */
	static String getAnalyticsEventName() {
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Set only by onToolbarSwatchReady when the swatch gives a background other than -1, and then
	 * painted onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Taken from the ServiceBinder when the connection is made. It is not cleared on disconnect or
	 * in onStop, only in onDestroy, so a non-null value does not prove the binding is still live.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart does not issue a second bindService while the
	 * first is in flight. onStop clears it only when serviceBound was true.
	 */
	private boolean bindPending = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate asks AppInfo for it. It is used in the share text fallbacks.
	 */
	int appNameId = -1;
	/**
	 * Shared by the storage-permission flow and the write-settings flow, so a return from the
	 * system settings screen can resume the same request in onActivityResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Starting values only; applyColorTheme overwrites both before the icons use them.
	 */
	private int mainColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * These flags decide which context menu entries are added and whether their actions run.
	 * shareOnActionBar chooses between pinning the share item to the action bar and removing it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = false;
	/**
	 * Looked up lazily by setCurrentTimeText. stopBlinking does nothing until this lookup has
	 * happened.
	 */
	private TextView currentTimeView;
	/**
	 * Read and flipped by the blink timer tick, so it holds the state for the next tick, not the
	 * current visibility.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * A Handler built with no arguments uses the looper of the constructing thread. Task callbacks
	 * post their dialog changes through it so that removeDialog and showDialog run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheObserver;

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the sound-type selector in
	 * requestRingtonePermission and onRequestPermissionsResult. Code 50 is kept apart for the
	 * write-settings screen result.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Before API 23 there is no runtime check for writing system settings, so older devices always
	 * report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only a device that reports
	 * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and makes setRingtone
	 * refuse ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares the storage state string with MEDIA_MOUNTED, so a read-only mount also returns
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * This applies a ringtone, notification or alarm sound once storage write permission is held.
	 * requestCode picks the sound type, and position is the playlist index. Both are kept in the
	 * pending fields because the permission result arrives later in onRequestPermissionsResult. A
	 * value of -1 in both means nothing is pending.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Without the storage permission the action is postponed: a rationale dialog comes first
		// if the platform asks for one, otherwise the system prompt appears at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode instead of the parameter because the
								// listener runs after the user responds, when the field still
								// holds the same request unless a newer one has replaced it.
								ActivityCompat.requestPermissions(Audioplayer_1616225431_111c83936c.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
							break;
							default:
								// showPermissionDialog sends both the OK and Cancel buttons to
								// this listener, so any button other than positive drops the
								// pending request.
								pendingRequestCode = -1;
								pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}

				});
			} else {
				// The sound type is passed as the request code so that onRequestPermissionsResult
				// can pick the ringtone type from it.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The permission is already held, so the sound is applied at once. A code outside 1 to
			// 3 does nothing here but still clears the pending pair.
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
				case REQUEST_CODE_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case REQUEST_CODE_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Used when the app may not write system settings. It stores the pair, explains why, and on OK
	 * opens the system screen. The outcome comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, not under the requestCode given here.
	 */
	private void requestSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's entry
						// instead of the full list.
						intent.setData(Uri.parse("package:" + "com.mivorio.dev180329.app893586"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}

		});
	}

	/**
	 * A color of -1 means derive it: the main color is the toolbar theme's primary text
	 * color. The accent is its secondary text color (else the main color), used for inactive
	 * shuffle and repeat icons. Without a toolbar theme the accent equals the main color.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme and a -1 color, mainColor keeps its previous value, which is
			// the field's starting value on the first call.
			if (themeId != 0) {
				mainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			mainColor = color;
		}
		accentColor = mainColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), mainColor);
		}
		// Play, pause, title, both time labels and prev/next take the main color. Only the shuffle
		// and repeat indicators get the accent, and updateShuffleIcon and updateRepeatIcon later
		// recolor those by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mainColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mainColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mainColor);
		}
	}

	/**
	 * If the options menu has not been created yet there is no item to expand, so the flag is set
	 * instead. onCreateOptionsMenu checks it, and it is also kept in the saved instance state.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when there is no menu item, so a later menu creation will not start
	 * an animation that is no longer wanted.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev180329.app893586.AudioActivity";
	private static final String SHARED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREFS_REPEAT_MODE = "REPEAT_MODE";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. A stored string that is not a RepeatMode constant name makes
	 * valueOf throw. The result is null only when getPrefs returns null.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.RepeatMode defaultValue = Playlist.RepeatMode.OFF;
			String text = prefs.getString(SHARED_PREFS_REPEAT_MODE, defaultValue.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}
		return repeatMode;
	}

	/**
	 * Same rules as loadRepeatPref, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
			String text = prefs.getString(SHARED_PREFS_PLAYLIST_MODE, defaultValue.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when loadShufflePref gives null, so in practice the preference file decides the mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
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
	 * Same order as getShuffleMode: preference first, then playlist, service, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * One Toast object is created on first use and reused, so each new message replaces the text
	 * of the same toast.
	 */
	private Toast toast = null;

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
	 * SHUFFLE keeps whatever drawable is set and only switches to the main color. SEQUENTIAL and
	 * any other value reset the shuffle drawable and use the accent color to mark it as inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
					imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The activity's own playlist. After the service connects with the same playlist, this field
	 * is pointed at the service's instance, so later index and mode changes act on the service's
	 * object directly.
	 */
	private Playlist playlist;

	/**
	 * The mode is set on both the local and the service playlist. The service copy is shuffled
	 * only when its order differs from the local one. When both fields hold the same object, the
	 * first shuffle has already reordered it, hasSameOrder is true, and a second shuffle does not
	 * scramble it again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// With the service not bound, only the local playlist, the icon and the preference change.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) : false;
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after this already
				// sees the new value.
				editor.commit();
			}
		}
		// Menu callers pass null and show no toast. Only the indicator button passes text.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the accent color. ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS to the plain repeat icon, both with the main color, so an active mode is
	 * marked by color and the single-track mode also by shape.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is updated first, then the local playlist, which may be the same object, then
	 * the icon, and then the preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
				editor.putString(SHARED_PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the button value. The cancel
	 * listener covers dismissal by back or by a touch outside the dialog, which triggers neither
	 * button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so a service playing another playlist leaves Play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && serviceHasThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the audio service is bound and plays this activity's playlist.
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each tick applies the flag, then flips it, so the current time alternates between shown and
	 * hidden. stopBlinking stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Restores full visibility after stopping, since the last tick may have left the label
	 * invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The view is looked up once and cached. onStop does not clear this cache, unlike the title
	 * and seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView totalTimeView;

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect the service is pointed at the shared cache file, the activity's own cache file is
	 * merged in, and a fresh CacheSyncTask checks this playlist against it. The task gets the
	 * activity through a field, not a constructor argument.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			// The merge runs before the sync task starts, so the task sees the merged entries.
			audioCacheService.mergeCacheFile("Audioplayer_1616225431_111c83936c_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1616225431_111c83936c.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Runs on the seek bar's message queue. It shows the service position and reposts itself after
	 * 1000 ms only while the service reports playing, so it stops by itself after a pause or stop.
	 * When onStop has cleared seekBar, a pending tick does nothing and does not repost.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 comes from the service when it has none, and the label then
					// shows 0:00 instead of a formatted time.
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
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	private ImageButton playButton;

	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * statusText is updated even when no title view exists yet. It is what onSaveInstanceState
	 * stores and what the no_track checks elsewhere compare against.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True when the playlist comes from the playlist manager instead of being built from
	 * resources. It controls saving in onStop, reloading in onRestart, and is kept across
	 * restarts.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once the playlist and the service are both ready. It is cleared
	 * after one use in refreshList or on connect.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a configuration-change instance is retained and cleared in onPause.
	 */
	private boolean retaining;

	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It takes
	 * priority over autoPlayPending and is consumed after one attempt.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is expected to be this app's ServiceBinder, whose reference yields the
			// service object itself, so the activity calls it directly instead of sending
			// messages.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are compared, so the seek bar and title
			// reflect the service's current state even when the service plays another playlist.
			refreshPlaybackUi();

			// A service that is already paused on this playlist starts the blinking time, matching
			// what the Paused broadcast does.
			if (audioService != null && serviceHasThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				switch (state) {
					case Paused:
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					break;
					default:
					break;
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds the same non-empty playlist, the activity adopts the
				// service's instance so both share one current index and order. If the service
				// holds nothing or an empty list, it is given this activity's playlist. A
				// different non-empty playlist in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over in this branch clears the service's resume position and
						// turns auto-resume off.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// A requested track is played even if the service was already playing another
				// playlist, unlike refreshList, which plays only when the service is stopped or
				// paused elsewhere.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its stale reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Holds the last text given to setTrackTitle and is saved across restarts. Several branches
	 * overwrite the title only when this is null or equals the no_track string.
	 */
	private String statusText;

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title Song,
	 * artist A and year 1999 give "Song (A, 1999)", and album B and year 1999 without an artist
	 * give "Song (B, 1999)". A remote item adds a space and its URI. With no title the URI alone
	 * is used. The result is always wrapped in the listening_to string, with an empty argument for
	 * a null item.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				boolean hasArtistText = artist != null && artist.length() > 0;
				String album = item.album;
				boolean hasAlbumText = album != null && album.length() > 0;
				String year = item.year;
				boolean hasYearText = year != null && year.length() > 0;
				if (hasArtistText || hasAlbumText || hasYearText) {
					nowPlayingText = title + " (";
					if (hasArtistText) {
						nowPlayingText += artist;
						if (hasAlbumText) {
							nowPlayingText += ", " + album;
						}
						if (hasYearText) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbumText) {
						nowPlayingText += album;
						if (hasYearText) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYearText) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop. Every
	 * broadcast is dropped unless the bound service plays this activity's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!serviceHasThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				// The sender must supply a PlaybackState constant name; valueOf throws for a null
				// or unknown value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the pause button early, before playback actually starts, and
					// resets the progress and time to zero.
					case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
					break;
					case Stopped:
						// Unlike the other branches, Stopped looks up the seek bar itself, because
						// onStop may have cleared the cached one.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already reads no_track, which keeps a
						// track name from lingering after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					break;
					default:
					break;
				}
				// The list is redrawn after every state change so each row's playback indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is shown the same way as a ticker update.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				String newStatusText = "";
				// An empty text becomes no_track. While the service is stopped, a new text
				// replaces the title only when it is null or reads no_track; otherwise the title
				// becomes empty. In every other state, and with no service, the text is shown as
				// given.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					newStatusText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						switch (state) {
							case Stopped:
								if (statusText == null || statusText.equals(getString(R.string.no_track))) {
									newStatusText = nowPlayingText;
								}
							break;
							default:
								newStatusText = nowPlayingText;
							break;
						}
					} else {
						newStatusText = nowPlayingText;
					}
				}
				setTrackTitle(newStatusText);
			} else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	/**
	 * LocalBroadcastManager delivers only within this app's process, so these receivers hear only
	 * the app's own services.
	 */
	private LocalBroadcastManager broadcastManager;
	private Audioplayer_1616225431_111c83936c.AudioServiceReceiver audioServiceReceiver;

	/**
	 * The playlist is passed to the manager through its static setCurrentPlaylist, not through the
	 * intent, so the static must be set before startService. The intent only names the file to
	 * write.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.action.SAVE", null, this, Audioplayer_1616225431_111c83936c_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616225431_111c83936c_playlist.json");
		Audioplayer_1616225431_111c83936c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Runs on a worker thread and checks each playlist item that has a cache entry. Pinned and
	 * downloaded entries are matched against files on disk, and queued or playing states are
	 * adjusted. It returns a Boolean that says whether anything changed, so onPostExecute redraws
	 * the list only when needed. It reads the activity's fields directly from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1616225431_111c83936c activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			AudioCacheService cacheService = activity.audioCacheService;
			if (activity.playlist != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With the audio service present, the loop also maps the playing track's state.
				// Without it, only the file checks further down run.
				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, playingItem is an empty item.
					// isPlayingItem is then only ever used together with playlistIsPlaying, which
					// is false.
					AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// A cancel from onStop ends the walk at the next item. Changes already
						// made stay in the cache service.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (cacheService.containsItem(cacheUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(cacheUri);
								if (cacheItem.pinned) {
									boolean hasLocalFile = false;
									// With caching disabled, hasLocalFile stays false, so a pinned
									// item is unpinned and a DOWNLOADED one drops to NONE even if
									// its file still exists.
									if (cacheEnabled) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String filePath = cacheService.getItemPath(cacheItem.fileName);
											File file = new File(filePath);
											hasLocalFile = file.exists();
										}
									}
									if (!hasLocalFile) {
										cacheService.setItemFlag(cacheUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasLocalFile = false;
									if (cacheEnabled) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String filePath = cacheService.getItemPath(cacheItem.fileName);
											File file = new File(filePath);
											hasLocalFile = file.exists();
										}
									}
									if (!hasLocalFile) {
										cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									} else {
										cacheService.setItemFlag(cacheUri, true);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a QUEUED entry is downloaded again unless
								// the item is not cacheable or is a live stream. A PLAYING or
								// STREAMING entry whose track no longer plays becomes STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									boolean noLongerPlaying = !playlistIsPlaying || !isPlayingItem;
									if (noLongerPlaying) {
										cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The playing item is marked STREAMING or PLAYING according to the
							// service, or PAUSED when paused. An item that is prepared but neither
							// playing nor paused keeps its state and changes nothing.
							if (playlistIsPlaying && isPlayingItem) {
								boolean changedCacheState = false;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
										changedCacheState = true;
									} else {
										cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
										changedCacheState = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
									changedCacheState = true;
								}
								result = changedCacheState || result;
							}
						}
					}
				} else {
					// Without the audio service the same file checks run. continue skips the
					// result flag for a pinned item whose file exists and for entries that are
					// neither pinned nor downloaded.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUri = item.uri;
							if (cacheService.containsItem(cacheUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(cacheUri);
								if (cacheItem.pinned) {
									boolean hasLocalFile = false;
									if (cacheEnabled) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String filePath = cacheService.getItemPath(cacheItem.fileName);
											File file = new File(filePath);
											hasLocalFile = file.exists();
										}
									}
									if (hasLocalFile) {
										continue;
									}
									cacheService.setItemFlag(cacheUri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasLocalFile = false;
									if (cacheEnabled) {
										if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String filePath = cacheService.getItemPath(cacheItem.fileName);
											File file = new File(filePath);
											hasLocalFile = file.exists();
										}
									}
									if (!hasLocalFile) {
										cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									} else {
										cacheService.setItemFlag(cacheUri, true);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.audioCacheService == null) {
					}
				}
			}
			return Boolean.valueOf(result);
		}

		/**
		 * The list is redrawn only when the task was not cancelled, reported a change, and the
		 * recycler still exists.
		 */
		@Override
		protected void onPostExecute(Object o_result) {
			final Boolean result = (Boolean)o_result;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created each time the cache service connects and cancelled and dropped in onStop.
	 */
	private Audioplayer_1616225431_111c83936c.CacheSyncTask cacheSyncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track position when it plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist is equal to the current one, the index reconciliation
				// below is skipped and only the player state and hand-over run. A service playlist
				// that is a different playlist ends the method without any hand-over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					boolean samePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
					if (!samePlaylist) {
						return;
					}
					// The service's index is reused only if the item at that index is the
					// service's current item. Otherwise the current item is searched in the new
					// playlist by item, then by URI. For example, a service at index 3 playing X
					// keeps 3, but if X moved to index 5 after a reload, the search finds 5.
					int sourceIndex = servicePlaylist.getCurrentIndex();
					if (sourceIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(sourceIndex), audioService.getCurrentItem())) {
						AudioItem sourceItem = audioService.getCurrentItem();
						if (sourceItem != null) {
							sourceIndex = newPlaylist.indexOf(sourceItem);
							if (sourceIndex == -1) {
								sourceIndex = newPlaylist.indexOfUri(sourceItem.uri);
							}
						} else {
							sourceIndex = -1;
						}
					}
					// An index that is not found, -1, fails isValidIndex, so the new playlist
					// keeps whatever current index it had.
					if (newPlaylist.isValidIndex(sourceIndex)) {
						newPlaylist.setCurrentIndex(sourceIndex);
					}
				}
				// The new playlist takes the service's playback state, so saveListPosition records
				// the real state.
				newPlaylist.playerState = audioService.getState();
			}
			// This is also reached when the service has no playlist yet; the new one is then given
			// to it as is. resumePosition is zeroed after every hand-over in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Turns playlist manager results into screen updates. LOADED and EXPANDED replace the
	 * playlist, apply the stored shuffle and repeat modes, hand it to the service and redraw.
	 * NOT_LOADED starts an expand, whose EXPANDED result arrives later on this same receiver.
	 * ERROR stops the refresh animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because the comparison must be
				// made against the old playlist.
				boolean syncState = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Audioplayer_1616225431_111c83936c.this.playlist)) {
						syncState = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1616225431_111c83936c_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded file's own modes are overwritten by the stored preferences, so
					// the user's last choice wins over what was saved with the playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the playlist back with the applied modes.
					savePlaylist();
					// syncState can only be true when audioService was non-null above, so this
					// call cannot hit a null service.
					if (syncState) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && serviceHasThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						switch (state) {
							case Paused:
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							break;
							default:
							break;
						}
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded from its file is rebuilt by expanding it
				// from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncState = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(Audioplayer_1616225431_111c83936c.this.playlist)) {
						syncState = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1616225431_111c83936c_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (syncState) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The refresh animation started by expandPlaylist is stopped even when the manager
				// returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Group ids for context menu entries. Each entry's item id carries the playlist index it
	 * refers to. onCreateContextMenu here adds the track info, sound and share groups, and
	 * onContextItemSelected also handles the download, cache and playback groups.
	 */
	private interface PlaylistContextMenuGroups {
		int SET_RINGTONE = 1;
		int SET_NOTIFICATION_SOUND = 2;
		int SET_ALARM_SOUND = 3;
		int SHARE = 4;
		int GET_TRACK_INFO = 6;
		int DOWNLOAD_AND_PLAY = 11;
		int DOWNLOAD = 12;
		int REMOVE_FROM_CACHE = 13;
		int PLAY = 14;
		int RESUME = 15;
		int PAUSE = 16;
		int STOP = 17;
		int RESTART = 18;
		int DELETE_FROM_CACHE = 19;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no playlist index and goes straight to the superclass.
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// When the app can write system settings it goes on to the storage permission
				// step. Otherwise it first sends the user to the settings screen, and
				// onActivityResult resumes from there. A disabled flag leaves the item consumed
				// without doing anything.
				case PlaylistContextMenuGroups.SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_RINGTONE, itemId);
						} else {
							requestSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
						}
					}
				break;
				case PlaylistContextMenuGroups.SET_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
						} else {
							requestSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
						}
					}
				break;
				case PlaylistContextMenuGroups.SET_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_ALARM_SOUND, itemId);
						} else {
							requestSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
						}
					}
				break;
				case PlaylistContextMenuGroups.SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								// The fallback shares the app name instead of a track description.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audioplayer_1616225431_111c83936c.this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(Audioplayer_1616225431_111c83936c.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audioplayer_1616225431_111c83936c.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				break;
				case PlaylistContextMenuGroups.GET_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The item is stored before showDialog, because onPrepareDialog for
							// DIALOG_GETTING_TRACK_INFO reads it to start the lookup.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				break;
				case PlaylistContextMenuGroups.DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Only downloadable items that are not live streams can be downloaded and
						// played.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two request codes from RequestCodes keep the play and load
							// PendingIntents apart. PendingIntents with the same target and
							// request code match regardless of extras, and the second would reuse
							// the first.
							int reqId = RequestCodes.next();
							final Playlist plist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
							if (plist != null) {
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", plist.id);
							}
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1616225431_111c83936c_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
							}
							String filename = "Audioplayer_1616225431_111c83936c_playlist.json";
							Intent loadIntent = Audioplayer_1616225431_111c83936c_PlaylistManager.buildLoadIntent(Audioplayer_1616225431_111c83936c.this, filename);
							// The load intent gets its own request code so that it does not match
							// the play intent.
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent pendingPlayIntent = PendingIntent.getService(this, reqId, playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carries the same URI, the autoplay flag and the play
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								} else {
									final Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audioplayer_1616225431_111c83936c.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				break;
				case PlaylistContextMenuGroups.DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// With the cache service unbound, the download goes through a service
							// intent with autoplay off.
							if (audioCacheService == null) {
								final Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
				break;
				case PlaylistContextMenuGroups.REMOVE_FROM_CACHE:
					// Cancelling a download needs the bound cache service; without it this does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				break;
				case PlaylistContextMenuGroups.PLAY:
				// Resume is handled the same as play and starts the row's track through playTrack.
				case PlaylistContextMenuGroups.RESUME:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				break;
				case PlaylistContextMenuGroups.PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the row that is current in the playlist the
						// service is playing. Other rows are ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				break;
				case PlaylistContextMenuGroups.STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				break;
				case PlaylistContextMenuGroups.RESTART:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						// On the current row of the playing playlist, the service seeks to 0 and
						// the cache progress resets. On any other row only the cache progress
						// resets, which needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;
				case PlaylistContextMenuGroups.DELETE_FROM_CACHE:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The same fallback as downloads: the cache service is called directly
							// if bound, otherwise a DELETE intent is started.
							if (audioCacheService == null) {
								final Intent removeIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
								startService(removeIntent);
							} else {
								audioCacheService.deleteCached(audioItem.uri);
							}
						}
					}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every known group returns true even when its flag or a null check skipped the
			// action, so the superclass never sees those items.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * State of the track info dialogs, saved in onSaveInstanceState and read back in onCreate so a
	 * restart can show the same dialog again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private View trackInfoView;

	AudioItem gettingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with stream URIs by isNewHtml and kept across restarts under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Managed dialogs come here on every showDialog, so the track info view is refilled from the
	 * fields each time. Preparing the progress dialog is what starts the background lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional field hides its heading, divider line and text when empty, so a
				// track with no artist shows no artist block at all.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = trackInfoTitle;
						// A missing title is shown as the track_has_no_title string.
						if (titleText == null || titleText.length() == 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(titleText);
					}
					View trackInfoLine;
					View fieldHeading;
					TextView fieldText;
					fieldHeading = trackInfoView.findViewById(R.id.artist_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (fieldText != null) {
							fieldText.setText(trackInfoArtist);
							fieldText.setVisibility(View.VISIBLE);
						}
					} else {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (fieldText != null) {
							fieldText.setVisibility(View.GONE);
						}
					}
					fieldHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (fieldText != null) {
							fieldText.setText(trackInfoAlbum);
							fieldText.setVisibility(View.VISIBLE);
						}
					} else {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (fieldText != null) {
							fieldText.setVisibility(View.GONE);
						}
					}
					fieldHeading = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.year_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (fieldText != null) {
							fieldText.setText(trackInfoYear);
							fieldText.setVisibility(View.VISIBLE);
						}
					} else {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (fieldText != null) {
							fieldText.setVisibility(View.GONE);
						}
					}
					fieldHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (fieldText != null) {
							fieldText.setText(trackInfoShoutcast);
							fieldText.setVisibility(View.VISIBLE);
						}
					} else {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (fieldText != null) {
							fieldText.setVisibility(View.GONE);
						}
					}
					fieldHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					fieldText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.VISIBLE);
						}
						if (fieldText != null) {
							fieldText.setText(trackInfoDescription);
							fieldText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted to the scroll view's queue instead
								// of run during preparation. It is only restored when there is a
								// description to scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (fieldHeading != null) {
							fieldHeading.setVisibility(View.GONE);
						}
						if (trackInfoLine != null) {
							trackInfoLine.setVisibility(View.GONE);
						}
						if (fieldText != null) {
							fieldText.setVisibility(View.GONE);
						}
					}
				}
			break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null) {
					// Live streams read the stream status page unless this URI matches
					// lastBadHtml; in that case, or for a null URI, the dialog opens with an empty
					// result.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							gettingTrackInfoItem = audioItem;
							StreamInfoTask.DownloadListener2 streamCallback = new StreamInfoTask.DownloadListener2() {
								@Override
								public void onStreamInfo(StreamInfo trackResult) {
									loadTrackInfo(audioItem, trackResult);
								}

								// A status page that could not be read (-1) or understood (-3)
								// becomes lastBadHtml, so isNewHtml skips that stream next time.
								@Override
								public void onError(String html, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = html;
									}
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{ audioItem.uri });
						} else {
							loadTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						// Non-stream items read their tags: assets through an AssetFileDescriptor
						// and other items through their URI. Both use one callback that switches
						// from the progress dialog to the info dialog on the handler.
						gettingTrackInfoItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A file without tags (null) gives empty fields.
								final String artist = info != null ? info.artist : "";
								final String album = info != null ? info.album : "";
								final String year = info != null ? info.year : "";
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = audioItem.title;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String filePath = audioItem.uri;
								// The playlist folder is prefixed to the asset path, so folder
								// "music" and URI "a.mp3" open "music/a.mp3". An empty or null
								// folder leaves the URI as is.
								String folderPath = playlist.folder;
								if (folderPath != null && !"".equals(folderPath)) {
									filePath = folderPath + "/" + filePath;
								}
								AssetFileDescriptor fd = getAssets().openFd(filePath);
								assetTask.execute(new AssetFileDescriptor[]{ fd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = audioItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{ audioItem.uri });
						}
					}
				} else {
					// Without an item there is nothing to look up, so the progress dialog is
					// removed on the handler.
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

	/**
	 * Returns false for a null URL, so such a stream is treated as already failed and gets an
	 * empty result.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState both read it.
				trackInfoView = LayoutInflater.from(Audioplayer_1616225431_111c83936c.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear showingTrackInfo, so a later save does
								// not bring the dialog back after a restart.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog so that the
						// next showDialog builds a new one. When no task is set, nothing happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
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

	/**
	 * Asks the manager to load the saved playlist file. The age limit in milliseconds travels with
	 * the intent; 86400000 ms, which callers pass, is 24 hours.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.action.LOAD", null, this, Audioplayer_1616225431_111c83936c_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616225431_111c83936c_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Sets a placeholder playlist with the current modes and owner class as the manager's current
	 * playlist before starting it. The intent carries the resource array ids the manager reads
	 * tracks from and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR
	 * on PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1616225431_111c83936c_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audioplayer_1616225431_111c83936c/playlist_13";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1616225431_111c83936c_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616225431_111c83936c_track_files);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616225431_111c83936c_track_titles);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616225431_111c83936c_track_descriptions);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616225431_111c83936c_track_types);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616225431_111c83936c_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void restoreListPosition() {
		// getPreferences uses a file private to this activity class; a missing "listIndex" scrolls
		// to the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		int lastIndex = settings.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(lastIndex);
		}
	}
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is stored. NO_POSITION, for example when no row is fully
		// visible, is saved as 0.
		int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == RecyclerView.NO_POSITION) {
			firstPos = 0;
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", firstPos);
		if (playlist != null) {
			// The playlist's player state and current index are stored in the same preferences as
			// the scroll position.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}
	private void refreshList() {
		final RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return;
		}
		// The adapter is created only once. Later calls swap its playlist in place, so scroll
		// state and listeners stay attached.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1616225431_111c83936c);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// An auto-play request runs at most once. It plays only when the service is stopped, or
		// paused on another playlist, so a track paused on this playlist is not restarted. Both
		// flags are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayPending = false;
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether the "material" parent can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1616225431_111c83936c_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareOnActionBar is set the share item always shows on the action bar with its
		// icon; otherwise it is removed from the menu.
		if (shareOnActionBar) {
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
		// The refresh item is kept only for expandable playlists. A start that was requested
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			break;
			// The shuffle cases leave handled false, so the superclass also sees these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			case R.id.refresh:
				// The scroll position is saved before the expand so refreshList can restore it
				// when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			break;
			case R.id.share:
				String nowPlayingText = "";
				// The service's own text is preferred when it has a track, with the URI added for
				// remote items. Otherwise the local playlist's current item is used, and with
				// neither the app name is shared.
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
			break;
			default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio item matching the stored shuffle and repeat modes is checked each time the
		// menu opens.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem menuItem = shuffleSubMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = 0;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
					break;
					default:
						itemId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem menuItem = repeatSubMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index from the adapter means no row and is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry's group is the action and its item id is the row index, which
		// onContextItemSelected uses to find the track. Rows with no item get a generic header and
		// no track info entry.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(PlaylistContextMenuGroups.GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service, unlike the notification and alarm
			// entries.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(PlaylistContextMenuGroups.SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(PlaylistContextMenuGroups.SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(PlaylistContextMenuGroups.SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(PlaylistContextMenuGroups.SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Used for live streams. Stream details go into the shoutcast field, and artist, album and
	 * year are cleared. StreamInfo.empty() is compared by identity, so only that instance counts
	 * as no result.
	 */
	void loadTrackInfo(final AudioItem audioItem, final StreamInfo trackResult) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String status = "";
					if (trackResult != null && trackResult != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song, for example "Station", a blank line, "Song". Without one
						// it is just the item title.
						trackInfoTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;
						// A status of 0 reads as offline and any other value as online. It is
						// followed by lines for current and unique listeners, peak, maximum and
						// bitrate.
						status = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, trackResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a full pending pair
		// exists, the flow continues with the storage permission step. Otherwise the pending pair
		// is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			Intent intent = null;
			// Play hands the local playlist to the service and plays its current index, or index 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist, prev and next only move this playlist's
				// cursor and redraw the rows without starting playback.
				if (serviceHasThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (serviceHasThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
	}

	/**
	 * pendingPosition holds the playlist index saved by requestRingtonePermission. The pending
	 * pair is cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				// An interrupted request delivers empty result arrays, so the length is checked
				// before the first entry is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * The checks run in order: mounted storage, a playlist, a valid index and an item. Live
	 * streams are refused, and a ringtone is refused on a device without phone service. Only then
	 * does SetRingtoneService receive the item, folder and type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(Audioplayer_1616225431_111c83936c.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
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
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(Audioplayer_1616225431_111c83936c.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
			break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * The local current index moves first. The item is then taken from the adapter, and if the
	 * adapter is missing or has no item at that index nothing plays, though the index has already
	 * moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;
			// When the service object exists but is no longer bound, the play intent is also used
			// to bind again, and the connection callback refreshes the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					// The seek bar's range is the service's duration, and the ticker and position
					// broadcasts fill in the progress.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(0);
						String timeText = "0:00";
						setCurrentTimeText(timeText);
					}
					// position is reused here for the duration; -1 shows 0:00 as the total.
					position = audioService.getDuration();
					if (position != -1) {
						String timeText = TimeFormatter.format(position);
						setTotalTimeText(timeText);
					} else {
						String timeText = "0:00";
						setTotalTimeText(timeText);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user are acted on. The service seeks only if it still
						// plays this playlist, but the time label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							boolean restart = serviceHasThisPlaylist();
							if (restart) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A service that plays something else, or no service, leaves the controls disabled
				// and reset, with the no_track title.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before onStart registers the receivers, which need it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1616225431_111c83936c_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID as the inflated id, the inflated controls keep the ids from their
			// own layout, which the findViewById calls below depend on.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout when only the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when a track info dialog was showing or being prepared before the restart.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The restored title text is shown at once, before any service or playlist is ready.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is not loading or expanding, an expandable playlist is loaded, and a
		// failed load reports NOT_LOADED, which triggers an expand. Any other playlist is built directly from the
		// resource arrays.
		if (!Audioplayer_1616225431_111c83936c_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616225431_111c83936c_track_types, R.array.Audioplayer_1616225431_111c83936c_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// After a restart with the track info dialog showing or pending, the load passes 0
				// instead of the 24-hour limit.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audioplayer_1616225431_111c83936c/playlist_13";
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audioplayer_1616225431_111c83936c_track_files, R.array.Audioplayer_1616225431_111c83936c_track_titles, R.array.Audioplayer_1616225431_111c83936c_track_descriptions, R.array.Audioplayer_1616225431_111c83936c_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start.
			// After a restart it comes from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616225431_111c83936c_track_types, R.array.Audioplayer_1616225431_111c83936c_track_files);
			}
			boolean isRunning = Audioplayer_1616225431_111c83936c_PlaylistManager.isExpanding(this);
			// A running expand restarts the refresh animation. If the menu does not exist yet it
			// is deferred through startProgressWhenReady.
			if (isRunning) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyColorTheme derive its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a real color.
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses a START intent. The connection callback then syncs the playlists and
		// handles any auto-play request.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; cacheServiceConnection then sets its cache files.
		if (!cacheBound) {
			// bindService's return value is stored, so cacheBound is already true while the
			// connection is pending and onStop will unbind it even if it never connected.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so start and stop stay paired.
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
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225431_111c83936c.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being looked up is saved so that, after a restart, preparing the progress
		// dialog can start the lookup again.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the earlier value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist refreshes it from the manager's last status:
		// EXPANDED expands again and SAVED reloads the file with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audioplayer_1616225431_111c83936c_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshList can restore it after a reload.
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved before the activity stops, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable && !Audioplayer_1616225431_111c83936c_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The cache sync task is cancelled before the cache service is unbound, since the task
		// reads audioCacheService and may otherwise run past the binding.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// Dropping the cached views forces new lookups after the next start. With seekBar null,
		// any pending ticker stops reposting.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled so its callback does not post dialog changes to a destroyed
		// activity. The blink timer is stopped for the same reason.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// A background of -1 leaves the controls bar color unchanged. The body text color is
		// always passed on, and -1 there means derive it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(bodyTextColor);
	}
}
