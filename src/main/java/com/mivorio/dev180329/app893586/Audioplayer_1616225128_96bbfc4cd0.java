/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloaded copies, shows the playlist in a RecyclerView, and keeps the seek bar, time
 * labels, title and play/pause buttons in step with the local broadcasts the player sends. A
 * playlist is either built at once from resource arrays or comes from
 * Audioplayer_1616225128_96bbfc4cd0_PlaylistManager, which loads, expands and saves it off the UI
 * path and answers through its own broadcasts. Service bindings and receivers are set up in
 * onStart and removed in onStop, so the service fields can be null between those calls and every
 * use checks them. Context menu choices lead to playback, cache actions, ringtone setting behind
 * permission checks, sharing, and a track info dialog filled by an asynchronous metadata lookup.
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
 * Implementing the adapter's click and context menu listeners sends row taps to onItemClick and
 * long presses to onCreateContextMenu in this class, so the adapter needs no other link back to
 * the activity.
 */
public class Audioplayer_1616225128_96bbfc4cd0 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Last text passed to setTrackTitle. Stopped-state handling compares it with the no_track
	 * string to decide whether to blank the title, and it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Assigned in onServiceConnected and set to null only in onDestroy, so it can still point at
	 * the service object after onStop has unbound. Every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it refreshes the controls, gives the service the
	 * shown playlist when the service has none, adopts the service's instance when both hold the
	 * same playlist, and then runs any pending auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established, with the IBinder of the
		 * communication channel to the Service.
		 *
		 * @param className The concrete component name of the service that has been connected.
		 * @param service   The IBinder of the Service's communication channel
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's serviceReference. The null checks that
			// follow allow for get() returning nothing.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The refresh runs before the playlist hand-over below, so at this point it reflects
			// whatever list the service already holds.
			refreshPlaybackUi();
			// A paused track from this activity's playlist makes the elapsed-time label blink, as
			// the receiver does on a Paused broadcast.
			if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist currentAudioList = audioService.getPlaylist();
				// Three cases. If the service has no list or an empty one, the shown list is
				// handed over with resume turned off. If it holds the same playlist, its instance
				// replaces the field so both sides share one object, and the adapter is repointed.
				// Otherwise the service keeps its own list untouched.
				if (currentAudioList == null || currentAudioList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentAudioList)) {
					playlist = currentAudioList;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentAudioList);
					}
				}
				// An index from the launching intent takes priority over playFirstOnLoad. Both
				// requests are cleared once used so that a later reconnection does not restart
				// playback. For example, AutoPlayTrack 3 plays index 3 and autoPlayTrack returns
				// to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrackAt(0);
					playFirstOnLoad = false;
				}
			}
			// The indicators follow getShuffleMode and getRepeatMode, which read the saved
			// preferences before any list or service value.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when a connection to the Service has been lost.  This typically
		 * happens when the process hosting the service has crashed or been killed.
		 * This does <em>not</em> remove the ServiceConnection itself -- this
		 * binding to the service will remain active, and you will receive a call
		 * to {@link #onServiceConnected} when the Service is next running.
		 *
		 * @param arg0 The concrete component name of the service whose
		 *             connection has been lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its old reference, and bindRequested
			// stays as it was.
			serviceBound = false;
		}
	};

	/**
	 * Null until cacheConnection connects and again after onStop. When it is null, context menu
	 * cache actions send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established, with the IBinder of the
		 * communication channel to the Service.
		 *
		 * @param className The concrete component name of the service that has been connected.
		 * @param service   The IBinder of the Service's communication channel
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service gets its working file and a second file to merge in. A
			// CacheSyncTask then reconciles cache states with the playlist on a background thread.
			ServiceBinder cacheServiceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audioplayer_1616225128_96bbfc4cd0_cache.dat");
			// The task reaches the activity only through its activity field. It is kept in
			// cacheSyncTask so that onStop can cancel it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1616225128_96bbfc4cd0.this;
			cacheSyncTask.execute();
		}

		/**
		 * Called when a connection to the Service has been lost.  This typically
		 * happens when the process hosting the service has crashed or been killed.
		 * This does <em>not</em> remove the ServiceConnection itself -- this
		 * binding to the service will remain active, and you will receive a call
		 * to {@link #onServiceConnected} when the Service is next running.
		 *
		 * @param arg0 The concrete component name of the service whose
		 *             connection has been lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService itself is not cleared here. onStop clears it when it unbinds.
			cacheBound = false;
			// trackInfoLoader is dropped with the connection so nothing is reported to a service
			// that is gone.
			trackInfoLoader = null;
		}
	};

	/**
	 * Used only for in-app broadcasts. The three receivers below are registered in onStart and
	 * unregistered and set to null in onStop, so a null field means that receiver is not
	 * registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested stops
	 * onStart from calling bindService again while the first bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches gate the ringtone, notification, alarm and share context menu items and the
	 * share action button. All of them start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Takes the boolean that bindService returns in onStart, so it is already true once the bind
	 * is accepted, before onServiceConnected runs.
	 */
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the track resources need expanding by the PlaylistManager. In that case the list
	 * is loaded, refreshed and saved through that service instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	/**
	 * refreshAnimating remembers a spinner request made before the refresh menu item existed.
	 * refreshNeeded decides whether that menu item is kept. Both are saved and restored with the
	 * instance state.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	/**
	 * Ringtone request kind (1 ringtone, 2 notification, 3 alarm) and playlist position, held
	 * while a permission dialog or the settings screen is open. A value of -1 means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * The list shown in the RecyclerView. It can be a separate object from the service's list, so
	 * the two are compared with isSamePlaylist rather than by reference.
	 */
	private Playlist playlist;

	/**
	 * Background cache reconciliation and the track info loader, both tied to the cache service
	 * connection.
	 */
	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Metadata lookup that runs while the progress dialog (id 3) is shown. It is cancelled when
	 * that dialog is cancelled and in onDestroy.
	 */
	MetadataTask pendingTrackTask;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity knows
	 * a lookup was in progress and treats the dialog as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * trackInfoShowing and the trackInfo strings below hold what the info dialog (id 2) displays,
	 * so onPrepareDialog can refill it after recreation.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved while the dialog shows and
	 * reapplied after the dialog's text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of the last stream whose info lookup came back null or empty. A stream with the same uri
	 * skips the lookup and shows the empty info dialog at once.
	 */
	volatile String lastBadHtml;

	/**
	 * A single reused Toast, so quick mode changes replace its text instead of queueing one toast
	 * after another.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the control bar. applyThemeColors recomputes both, either from the toolbar theme
	 * or from the toolbar's contrast color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility toggle for the blinker. Each tick applies it to the elapsed-time label and then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Resource id of the app name, looked up once. -1 means it has not been looked up yet. The
	 * share text falls back to this name.
	 */
	int appNameId = -1;
	/**
	 * Created when the activity is built, so its posts run on the main thread. It is used to defer
	 * dialog changes until onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flashes the elapsed-time label while playback of this list is paused. stopBlinking halts it
	 * and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance shares one checker, which isParentReachable asks with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is -1 when there is none and
	 * is reset to -1 once it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you
		 * can use the other methods on BroadcastReceiver to view/modify the current result values.  The function
		 * is normally called within the main thread of its process, so you should never perform long-running operations in
		 * it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed).
		 * You cannot launch a popup dialog in your implementation of onReceive().
		 * <p/>
		 * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,</b>, then the object is no longer alive after returning from
		 * this function.  This means you should not perform any operations that return asynchronously.  For example, you cannot call bindService(Intent, ServiceConnection, int),
		 * since the service connection object is made to call on a handler thread of the BroadcastReceiver's process, which will not exist once the function returns.
		 * <p/>
		 * <p>If this BroadcastReceiver was launched through Context.registerReceiver, then the object is alive for
		 * as long as you hold a reference to it.  Note that this means you should generally preferr to implement
		 * the semantics of asynchronous operations through means such as Context.startService(Intent), rather than asynchronously bind to or start a service
		 * from within a receiver.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you
		 * can use the other methods on BroadcastReceiver to view/modify the current result values.  The function
		 * is normally called within the main thread of its process, so you should never perform long-running operations in
		 * it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed).
		 * You cannot launch a popup dialog in your implementation of onReceive().
		 * <p/>
		 * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,</b>, then the object is no longer alive after returning from
		 * this function.  This means you should not perform any operations that return asynchronously.  For example, you cannot call bindService(Intent, ServiceConnection, int),
		 * since the service connection object is made to call on a handler thread of the BroadcastReceiver's process, which will not exist once the function returns.
		 * <p/>
		 * <p>If this BroadcastReceiver was launched through Context.registerReceiver, then the object is alive for
		 * as long as you hold a reference to it.  Note that this means you should generally preferr to implement
		 * the semantics of asynchronous operations through means such as Context.startService(Intent), rather than asynchronously bind to or start a service
		 * from within a receiver.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the control bar and rows, but only while the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you
		 * can use the other methods on BroadcastReceiver to view/modify the current result values.  The function
		 * is normally called within the main thread of its process, so you should never perform long-running operations in
		 * it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed).
		 * You cannot launch a popup dialog in your implementation of onReceive().
		 * <p/>
		 * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,</b>, then the object is no longer alive after returning from
		 * this function.  This means you should not perform any operations that return asynchronously.  For example, you cannot call bindService(Intent, ServiceConnection, int),
		 * since the service connection object is made to call on a handler thread of the BroadcastReceiver's process, which will not exist once the function returns.
		 * <p/>
		 * <p>If this BroadcastReceiver was launched through Context.registerReceiver, then the object is alive for
		 * as long as you hold a reference to it.  Note that this means you should generally preferr to implement
		 * the semantics of asynchronous operations through means such as Context.startService(Intent), rather than asynchronously bind to or start a service
		 * from within a receiver.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped before anything is read, so this
			// screen never shows another list's track state.
			boolean samePlaylist = serviceHasThisPlaylist();
			if (!samePlaylist) return;
			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException if the STATE extra is not a
				// PlaybackState name, and NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				String title;
				switch (state) {
					case Stopped:
						// The seek bar is looked up again here because onStop clears the field.
						if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a title holding real text is blanked. A label that already
						// shows the no_track placeholder, or has never been set, is left as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
							setTrackTitle(title);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				// Every state change notifies the adapter, so each row is bound again against the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the seek bar field is null, for example after
				// onStop cleared it and before refreshPlaybackUi runs again. A missing
				// SEEK_POSITION extra counts as 0.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text that arrives
				// while the service is stopped becomes an empty title, unless the label now shows
				// no_track or nothing, in which case the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles PlaylistManager results: installs a loaded or expanded playlist with the current
	 * shuffle and repeat modes, falls back to expansion when nothing could be loaded, and stops
	 * the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.  During this time you
		 * can use the other methods on BroadcastReceiver to view/modify the current result values.  The function
		 * is normally called within the main thread of its process, so you should never perform long-running operations in
		 * it (there is a timeout of 10 seconds that the system allows before considering the receiver to be blocked and a candidate to be killed).
		 * You cannot launch a popup dialog in your implementation of onReceive().
		 * <p/>
		 * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,</b>, then the object is no longer alive after returning from
		 * this function.  This means you should not perform any operations that return asynchronously.  For example, you cannot call bindService(Intent, ServiceConnection, int),
		 * since the service connection object is made to call on a handler thread of the BroadcastReceiver's process, which will not exist once the function returns.
		 * <p/>
		 * <p>If this BroadcastReceiver was launched through Context.registerReceiver, then the object is alive for
		 * as long as you hold a reference to it.  Note that this means you should generally preferr to implement
		 * the semantics of asynchronous operations through means such as Context.startService(Intent), rather than asynchronously bind to or start a service
		 * from within a receiver.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced. The service takes the new
				// list only if it had no list or was holding the list that is being replaced.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap. getShuffleMode and getRepeatMode read the
				// saved preferences first, so the new list takes the user's saved modes, not those
				// stored with the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded list through a static getter, not through
				// intent extras. A null result leaves the current list in place.
				Playlist loadedPlaylist = Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current track index onto the new list and gives the list
					// to the service, unless the service holds an unrelated playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Right after a load, the list is written back with the modes it has just
					// taken on.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored could be loaded, so the list is built by expanding the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same hand-over as PLAYLIST_LOADED, without saving here, since expandPlaylist
				// already asks the manager to save after expanding. The spinner stops whether or
				// not a list arrived.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stopping here also covers an expansion that produced no list.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
					// has an effect: it stops the spinner, so a failed refresh does not spin
					// forever.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Background pass that reconciles each playlist entry's cache record with the files on disk
	 * and with what the player is doing. It returns whether any record changed, so the rows are
	 * bound again only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1616225128_96bbfc4cd0 activity;

		/**
		 * Override this method to perform a computation on a background thread. The
		 * specified parameters are the parameters passed to {@link #execute}
		 * by the caller of this task.
		 * <p/>
		 * This method can call {@link #publishProgress} to publish updates
		 * on the UI thread.
		 *
		 * @param objects The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean modified = false;
			// Read into a local once at the start, so onStop setting the field to null does not
			// affect this pass.
			AudioCacheService cacheService = activity.cacheService;
			if (activity.playlist != null && cacheService != null) {
				// With caching turned off, every file counts as missing. Pinned entries then lose
				// their flag and downloaded ones drop back to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// equalCurrent only matters when samePlaylist is true. When the service plays
					// another list, the AudioItem.empty() compared against here does not change
					// any outcome below.
					AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked for each item, so cancel(true) from onStop ends the pass between
						// two items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean equalCurrent = item.isSameAs(audioItem);
							if (cacheService.containsItem(uri)) {
								boolean fileExists;
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// Pinned entries lose their flag when the file is gone or caching
								// is off. For example, a pinned item whose file was deleted gets
								// its flag cleared and the pass reports a change.
								if (cacheItem.pinned) {
									if (cacheEnabled) {
										fileExists = cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// Disable
										cacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									// An unpinned DOWNLOADED entry gets its flag set when its file
									// exists, and drops back to NONE when the file is missing.
									// Either way the pass reports a change.
									if (status == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled) {
											fileExists = cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists();
										} else {
											fileExists = false;
										}
										if (fileExists) {
											cacheService.setItemFlag(uri, true);
										} else {
											cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								// Last chance to reset status
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a queued entry starts downloading now,
								// but only if it is downloadable and not a live stream.
								if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
										(!samePlaylist || !equalCurrent)) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item in this playlist is set to STOPPED.
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current item always gets its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// player leaves it as it was. This runs even for items that have no
							// cache record.
							if (samePlaylist && equalCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file checks run. PLAYING, STREAMING and
					// QUEUED entries are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.containsItem(uri)) {
								boolean fileExists;
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheEnabled) {
										fileExists = cacheService != null && cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										// Disable
										cacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled) {
											fileExists = cacheService != null && cacheItem.fileName != null &&
													cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists();
										} else {
											fileExists = false;
										}
										if (fileExists) {
											cacheService.setItemFlag(uri, true);
										} else {
											cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed to Boolean for onPostExecute. It is false when there is no playlist or no
			// cache service.
			return modified;
		}

		/**
		 * Runs on the UI thread after {@link #doInBackground}. The
		 * specified result is the value returned by {@link #doInBackground}.
		 * <p/>
		 * This method won't be invoked if the task was cancelled.
		 *
		 * @param o The result of the operation computed by {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 */
		@Override
		protected void onPostExecute(Object o) {
			Boolean modified = (Boolean) o;
			// A cancelled task or an unchanged cache leaves the rows as they are.
			if (!isCancelled() && modified && activity.recyclerView != null) {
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1616225128_96bbfc4cd0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Do we need to expand the playlist?
		if (playlistExpandable) {
			AdManager.refresh();
			// On return to the screen, an expanded list is expanded again, and a saved list is
			// reloaded if it is at most 86400000 ms (24 hours) old. Any other status does nothing.
			PlaylistStatus playlistStatus = Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set page title
		setToolbarTitle(R.string.Audioplayer_1616225128_96bbfc4cd0_activity_title);

		// The control bar is inflated into the ViewStub before the lookups below, because play,
		// pause and the other buttons live in the music_controls layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// All six controls send their clicks to onClick. A button missing from the layout is
		// skipped. The play and pause references are kept for updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) previousButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is looked up only if it is still -1.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean isDialogShowing = false;
		// Restoring state: an open info dialog, or a lookup that was in progress, marks
		// isDialogShowing. That later makes the playlist load pass a max age of 0 instead of
		// 86400000 ms.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			isDialogShowing = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isDialogShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is restored directly and shown before any service connection can change
			// it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Consumed in onServiceConnected or in refreshPlaylistView, whichever first finds both
			// a playlist and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;

		// Load playlist, if not already loaded
		if (!Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.isLoading(this)) {
			// When no load is running, an expandable list starts a load through the manager, and
			// any other list is built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616225128_96bbfc4cd0_track_types, R.array.Audioplayer_1616225128_96bbfc4cd0_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// With the info dialog open or a lookup pending, the load passes 0 as max age.
				// Otherwise a stored list up to 86400000 ms old is accepted.
				loadPlaylist(trackInfoShowing || isDialogShowing ? 0L : 86400000L);
			} else {
				// Create static playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audioplayer_1616225128_96bbfc4cd0/playlist_75";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
						R.array.Audioplayer_1616225128_96bbfc4cd0_track_files,
						R.array.Audioplayer_1616225128_96bbfc4cd0_track_titles,
						R.array.Audioplayer_1616225128_96bbfc4cd0_track_descriptions,
						R.array.Audioplayer_1616225128_96bbfc4cd0_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, and its PLAYLIST_LOADED broadcast will deliver the list.
			// A fresh launch recomputes the refresh flags, while a recreated instance keeps the
			// restored values.
			if (savedInstanceState == null) {
				// Do we need to refresh the playlist?
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1616225128_96bbfc4cd0_track_types,
						R.array.Audioplayer_1616225128_96bbfc4cd0_track_files);
			}
			// Shows the spinner for an expansion that is already in progress.
			if (Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the tints from the toolbar theme. onToolbarSwatchReady
		// runs it again later with the toolbar's contrast color.
		applyThemeColors(-1);
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
	 * kept only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner request that arrived before the menu existed, kept in refreshAnimating, starts
		// now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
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

	/**
	 * Each time the menu opens, checks the shuffle and repeat sub-menu items that match the saved
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode not covered by the switch keeps the off item checked.
				int subMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Ticks once a second while playing, moving the seek bar and the elapsed label. It stops
	 * rescheduling itself as soon as isPlaying is false, and it returns at once without a service
	 * or seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (progressBar == null) return;
			int position = audioService.getPosition();
			// A position of -1 means none is known, and the label then reads 0:00.
			if (position != -1) {
				progressBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				progressBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Rescheduled through the seek bar's postDelayed, one second ahead.
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Rebuilds the control bar from the service state. Controls are live only when the service
	 * plays this activity's playlist. Otherwise they reset to no_track and 0:00 and the rows are
	 * bound again.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the field.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so positions from getPosition and
					// the progress passed to seekTo share one scale.
					progressBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no view or title is cached
					// or the placeholder is shown, so an error message or restored title stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second ticker while the track plays.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek, and only while the
				// service has this list, but the label follows the thumb either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (serviceHasThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				// No service, or the service has another list: the bar is disabled, so drags
				// cannot seek another playlist's track.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are bound again to reflect that the service is not playing this list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the scroll position, current index and player state before the screen may go away.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds both services and registers the three local receivers. onStop undoes each step, so any
	 * step added here needs a matching teardown there.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when not bound and no bind is pending. The START action and player type 0
		// travel on the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection then sets the cache files.
		if (!cacheBound) {
			// A failed bind returns false, which leaves cacheBound false, so the next onStart
			// tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// The five AudioService actions that AudioServiceReceiver handles.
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes with whatever service reference remains. onServiceConnected refreshes again
		// once the bind completes.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list, cancels the cache pass, unbinds both services, unregisters the
	 * receivers and clears cached views, so that onStart can set everything up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Expandable lists are saved unless the manager is already saving.
		if (playlistExpandable && !Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background pass, which also checks isCancelled between
			// items. onPostExecute then does not run.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// Clears both flags so the next onStart binds again. audioService keeps its reference
			// until onDestroy.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// The cache service reference is dropped here, so later context menu cache actions use
			// intents until it connects again.
			cacheService = null;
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
		// The cached views are cleared, and the setters look them up again on next use.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts the blinking again if the track is still paused.
		stopBlinking();
	}

	/**
	 * -1 means no swatch color. The control bar background then stays as it is, but the tints are
	 * still recomputed from the contrast color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor) {
		// Only a real color is kept in toolbarColor and painted behind the controls.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastColor);
	}

	/**
	 * Stores the info dialog content, the item of a lookup in progress, the refresh flags and the
	 * title under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is written only while the dialog shows. Otherwise onCreate reads the
		// default of 0.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that this instance is ending for a configuration change. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Two managed dialogs: 2 shows the track info held in the trackInfo fields, and 3 is an
	 * indeterminate progress dialog shown while that info is fetched. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
				// its child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog either way clears trackInfoShowing, so a later save
						// does not record it as open.
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling abandons the lookup. removeDialog discards the dialog, so the
						// next showDialog(3) creates and prepares it afresh and starts a new
						// lookup.
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * For id 2, fills the info dialog from the saved fields. For id 3, starts the lookup for
	 * pendingTrackItem. Preparing the progress dialog is what triggers the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty. An empty title shows
			// track_has_no_title instead.
			if (trackInfoShowing && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out. Scrolling earlier would clamp against the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Streams use StreamInfoTask, assets use AssetInfoTask and other files use
			// FileInfoTask. Each path ends by removing this dialog and showing dialog 2.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose uri last returned no info is not fetched again, and the empty
					// info dialog appears at once. The callback records the uri in lastBadHtml
					// when the result is null or is StreamInfo.empty() by identity.
					if (isDifferentFromLastBad(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {

							private AudioItem originalItem = audioItem;

							/**
							 * Called with the audio track info...
							 *
							 * @param result The StreamInfo object that contains the audio track information.
							 */
							@Override
							public void onStreamInfo(StreamInfo result) {
								if (result == null || result == StreamInfo.empty()) {
									lastBadHtml = originalItem.uri;
								}
								showTrackInfo(originalItem, result);
							}

							// A failed lookup also arrives in onStreamInfo as StreamInfo.empty(),
							// where its uri is recorded.
							@Override
							public void onError(String html, int code) {
							}
						};
						// Kept in pendingTrackTask so that cancelling the progress dialog or
						// destroying the activity can cancel it.
						pendingTrackTask = new StreamInfoTask(callback);
						((StreamInfoTask) pendingTrackTask).execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final TrackInfoCallback fCallback = new TrackInfoCallback() {

						private AudioItem originalItem = audioItem;

						/**
						 * Called with the audio track info...
						 *
						 * @param result The tags of the file, shown as artist, album and year; null
						 * (no tags) leaves them empty.
						 */
						@Override
						public void onTrackInfo(TrackInfo result) {
							// Pending state is cleared before the results are shown, so a later
							// cancel or save sees no lookup in progress.
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = originalItem.title;
							// Missing tags become empty strings, which hide those sections in the
							// info dialog. The shoutcast section is always empty for files.
							trackInfoArtist = result != null ? result.artist : "";
							trackInfoAlbum = result != null ? result.album : "";
							trackInfoYear = result != null ? result.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = originalItem.description;
							trackInfoScrollY = 0;
							trackInfoShowing = true;
							showDialog(2);
						}
					};
					if (audioItem.isAsset()) {
						pendingTrackTask = new AssetInfoTask(fCallback);
						try {
							// An asset lives under the playlist folder when one is set. For
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
							// empty folder opens "a.mp3".
							String topDir = playlist.folder;
							String assetPath = audioItem.uri;
							if (topDir != null && !"".equals(topDir)) {
								assetPath = topDir + "/" + assetPath;
							}
							((AssetInfoTask) pendingTrackTask).execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// An asset that cannot be opened falls back to the empty info dialog.
							// It is posted so the dialog switch happens after onPrepareDialog has
							// returned.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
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
						// Non-asset files pass their uri straight to FileInfoTask.
						pendingTrackTask = new FileInfoTask(fCallback);
						((FileInfoTask) pendingTrackTask).execute(audioItem.uri);
					}
				}
			} else {
				// There is no item to look up, so the progress dialog removes itself once
				// preparation finishes.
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
	}

	/**
	 * contrastColor -1 means use the primary color of the toolbar theme, when that attribute
	 * resolves. Otherwise the given color becomes the active tint. The inactive tint is the
	 * theme's secondary color derived from the active one, or the active tint itself when there is
	 * no toolbar theme.
	 */
	private void applyThemeColors(int contrastColor) {
		if (contrastColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = contrastColor;
			}
		} else {
			activeColor = contrastColor;
		}
		// The inactive tint starts equal to the active one and is replaced below only when the
		// toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}
		// Playback buttons and time labels take the active tint. Shuffle and repeat start with the
		// inactive tint until their indicator methods recolor them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * Asks the manager to save the shown list under the JSON file name. The list itself goes over
	 * through the static setter.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audioplayer_1616225128_96bbfc4cd0_playlist.json");
		// Set before startService so the manager finds the list when it handles the SAVE action.
		Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	// Hands the loaded playlist to the audio service, keeping the current track when it is the same list
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// With no service or no new list, nothing happens. A service without a list takes the new
		// one directly.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentAudioList = audioService.getPlaylist();
			if (currentAudioList != null) {
				Playlist.prepare();
				// If the service's list already equals the shown one, no index work is needed.
				// Otherwise the new list must be the same playlist as the service's, or the method
				// returns without changing the service.
				if (!currentAudioList.isEqualTo(playlist)) {
					if (!currentAudioList.isSamePlaylist(loadedPlaylist)) {
						// Not related to current service list, so don't update
						return;
					}
					// The service's list index is used unless it is -1 or points at an item other
					// than the one the service is playing. In that case the playing item is
					// searched in the new list, first by item, then by uri. For example, a service
					// on item x at index 2, with x at index 4 in the new list, gives index 4.
					int currentTrackIndex = currentAudioList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentAudioList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list also takes over the service's playback state before it is handed
				// over.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached for every case that did not return early, with resume reset to the start.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Switches from the progress dialog to the info dialog on the main thread. A real stream
	 * result adds the song title and listener and bitrate lines. A null or empty result shows only
	 * the item title and description.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
		// Cleared at once, so the progress dialog's cancel listener finds nothing left to cancel.
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (result != null && result != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// The song title sits two line breaks under the item title. For example,
						// "Station" and "Song" give "Station", a blank line, then "Song". With no
						// song title, only the item title is shown.
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								audioItem.title + lineSeparator + lineSeparator + result.getSongTitle() : audioItem.title;
						// A status of 0 reads as offline and any other value as online. Current,
						// unique, peak and max listener counts and the bitrate follow, each on its
						// own line.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Cancels any lookup still running, so its callback does not open dialogs on a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.  The <var>resultCode</var>
	 * will be {@link #RESULT_CANCELED} if the activity explicitly returned that,
	 * didn't return any result, or crashed during its operation.
	 * <p/>
	 * <p>You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 * @see #startActivityForResult
	 * @see #createPendingResult
	 * @see #setResult(int)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission. If write
		// access is now granted, the pending ringtone request moves on to the storage permission
		// step. If not, it is dropped.
		switch (requestCode) {
			default:
				break;
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestStoragePermissionThen(pendingRequestCode, pendingPosition);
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
	 * The check used throughout: true only when there is a service and a shown list, and the
	 * service's list is the same playlist per isSamePlaylist.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Routes the control bar buttons. Next and previous move the service when it plays this list,
	 * and otherwise only move the shown list's current index without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.next:
				// With another list playing, next moves only the local index, and the rows are
				// bound again to show it.
				if (serviceHasThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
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
			case R.id.prev:
				if (serviceHasThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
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
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
				// the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
				break;
			case R.id.play:
				if (audioService != null) {
					// Play always hands the shown list to the service first, replacing whatever it
					// held, and starts from the list's current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before Android M, changing system settings needs no runtime grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * the dialog calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request and offers the system write settings screen for this package.
	 * Its answer returns to onActivityResult with code 50. Declining or cancelling clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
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
		});
	}

	/**
	 * position is the playlist position chosen in the context menu. requestCode 1, 2 or 3
	 * selects ringtone, notification or alarm, the same numbers as the menu groups. Both are kept
	 * pending until the permission answer arrives.
	 */
	private void requestStoragePermissionThen(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Without write storage permission, it either explains first in a confirm dialog or asks
		// directly. The grant arrives in onRequestPermissionsResult under the same request code,
		// 1, 2 or 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1616225128_96bbfc4cd0.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already granted, it acts at once and clears the pending pair. Codes
			// other than 1 to 3 do nothing.
			switch (requestCode) {
				case 1:
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * Note: It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive the empty permissions
	 * and results arrays which should be treated as a cancellation.
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 match the ringtone kinds, and all others go to the superclass.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the position that requestStoragePermissionThen stored before asking.
					setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		// Cleared after every result, whether it was handled here or not.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Looked up lazily on first use.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Every title change goes through here, so statusText, which is saved and compared elsewhere,
	 * always matches the label.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Pause is shown only while playing and only when the service has this list. Otherwise play is
	 * shown. For example, when the service plays another list, the play button is visible.
	 */
	private void updatePlayPauseButtons(boolean audioPlaying) {
		boolean showPause = audioPlaying && serviceHasThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Share, stop, repeat and refresh report the item as handled. The shuffle items and unknown
	 * ids also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.share:
				// Share text is the service's now-playing text plus the uri for remote items.
				// Without a loaded track it is a label built from the list's current item. As a
				// last resort it is the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (shareText.length() > 0) shareText += ' ';
						shareText += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the superclass also receives them.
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
			case R.id.refresh:
				// Refresh stores the scroll position and then expands the list again.
				// PLAYLIST_EXPANDED or an ERROANG_EXPANDING status stops the spinner that
				// expandPlaylist starts.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the title, then album, artist and year in parentheses (whichever are present), plus
	 * the uri for remote items, inside the listening_to string. For example, title "Song", artist
	 * "X" and year "1999" give "Song (X, 1999)".
	 */
	private String buildNowPlayingLabel(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			nowPlaying = audioItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ')';
				}
				// Remote items add their uri after a space, so the shared text points at the
				// source.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) nowPlaying += ' ';
					nowPlaying += audioItem.uri;
				}
			} else {
				// Without a title, the uri alone is used, and with neither the label wraps an
				// empty string.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * OFF, and any mode not listed, shows the plain icon with the inactive tint. ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the list, updates the button and stores it under
	 * REPEAT_MODE. getRepeatMode reads that value first, so the preference decides the mode on
	 * later reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode already sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Blank messages are ignored.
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
	 * SHUFFLE keeps the current image and applies the active tint. Other modes set the shuffle
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int colorResId = inactiveColor;
			int imageResId = R.drawable.ic_shuffle_black_24dp;
			switch (shuffleMode) {
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(imageResId));
					colorResId = inactiveColor;
					shuffleButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(imageResId));
					colorResId = inactiveColor;
					shuffleButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					colorResId = activeColor;
					shuffleButton.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reorders the shown list and then the service's list. The mode is stored
	 * under PLAYLIST_MODE, where getShuffleMode reads it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A service list whose order already matches the shown list, per hasSameOrder, is
				// not shuffled again.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Sets the current index, hands the list to the service with resume off and sends the play
	 * action for that index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, so when the adapter or its item is missing, or there
		// is no service, the method returns with only the index changed.
		AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (audioItem == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoResume(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
		startService(playIntent);
		// Cleared so that the next setTrackTitle looks the view up again.
		trackTitleView = null;
		// An unbound service is bound with the play intent, and onServiceConnected then refreshes
		// the controls. A bound service gets the refresh now.
		if (!serviceBound) {
			bindRequested = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Checks run in order, each ending with a toast: storage is mounted, a list exists, the index
	 * is valid, the item is not a live stream, and for ringtones a phone radio exists. Only then
	 * does SetRingtoneService receive the item, folder and type.
	 */
	private void setTrackAs(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// Device on Wifi, no ringtones
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
		setRingtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtoneIntent);
	}

	/**
	 * Item ids carry the playlist position and group ids carry the action: 6 info, 1 ringtone
	 * (only with phone service), 2 notification, 3 alarm, 4 share. An invalid position adds
	 * nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (!(playlist != null && playlist.isValidIndex(position))) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * With no TelephonyManager the answer is true. Otherwise it is false only for PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Dispatches context menu choices by group id, with the item id as the playlist position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Group ids are the request kind and item ids are the playlist position, as set in
		// onCreateContextMenu. An item id of -1 carries no position.
		if (itemId == -1) return super.onContextItemSelected(item);
		int category;
		AudioItem audioItem;
		boolean playStarted = false;
		// Groups 1 to 4 and 6 come from onCreateContextMenu. The default branch handles groups 11
		// to 19, and any other group goes to the superclass.
		switch (item.getGroupId()) {
			default:
				category = item.getGroupId();
				switch (category) {
					default:
						return super.onContextItemSelected(item);
					// Group 11 downloads the item and plays it when the download completes. The
					// play intent carries the index, list id, manager prefix, optional title, and
					// a PendingIntent to reload the saved list, and is itself wrapped as a
					// PendingIntent.
					case 11:
						if (playlist != null) {
							final AudioItem playItem = playlist.getItem(itemId);
							if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
								// Separate ids from RequestCodes give each PendingIntent its own
								// request code, so it is not matched to an earlier one with an
								// equal intent.
								int playPendingId = RequestCodes.next();
								Playlist fPlaylist = playlist;
								final String title = playItem.title;
								final Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
								if (fPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", fPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
										Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.getKeyPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
								}
								// The load intent targets the same JSON file that savePlaylist
								// writes, so the play request can restore this list.
								Intent loadIntent = Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.createLoadIntent(this,
										"Audioplayer_1616225128_96bbfc4cd0_playlist.json");
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPending = PendingIntent.getService(this, playPendingId, playIntent, 0);
								if (playPending != null) {
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent with autoplay carries the same
									// PendingIntent.
									if (cacheService != null) {
										cacheService.download(playItem.uri, false, true, playPending);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", playItem.uri);
										downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playPending);
										startService(downloadIntent);
									}
									playStarted = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Group 12 downloads only, never live streams, with no playback.
					case 12:
						if (playlist != null) {
							final AudioItem cacheItem = playlist.getItem(itemId);
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(cacheItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", cacheItem.uri);
									downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;
					// Group 13 cancels a download, and only while the cache service is bound.
					case 13:
						if (playlist != null && cacheService != null) {
							final AudioItem cancelItem = playlist.getItem(itemId);
							if (cancelItem != null) {
								cacheService.cancelDownload(cancelItem.uri);
							}
						}
						break;
					// Groups 14 and 15 both play the item through playTrackAt.
					case 14:
					case 15:
						playTrackAt(itemId);
						playStarted = true;
						break;
					// Groups 16 and 17 pause or stop, and only when the item is the service's
					// current track in this playlist.
					case 16:
						if (audioService != null && playlist != null) {
							boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
							if (isCurrent) {
								audioService.resumePosition = 0;
								audioService.setAutoResume(false);
								Intent playIntent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(playIntent);
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
							if (isCurrent) {
								audioService.resumePosition = 0;
								audioService.setAutoResume(false);
								Intent playIntent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(playIntent);
							}
						}
						break;
					// Group 18 resets the saved progress to 0. For the current track it also seeks
					// playback to the start. The rows are bound again when anything changed.
					case 18:
						boolean isCurrent = false;
						boolean refresh = false;
						if (audioService != null && playlist != null) {
							isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
							if (isCurrent) {
								audioService.resumePosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(itemId), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(itemId), 0);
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
					// Group 19 deletes the cached copy, directly or through a DELETE intent when
					// the service is unbound.
					case 19:
						if (playlist != null) {
							final AudioItem deleteItem = playlist.getItem(itemId);
							if (deleteItem != null) {
								if (cacheService != null) {
									cacheService.deleteCached(deleteItem.uri);
								} else {
									Intent deleteIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", deleteItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
				}
				// Logging helpers run only when playback was started.
				if (playStarted) {
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Each ringtone kind first needs write settings access and then storage permission.
			// The group id also serves as the request code.
			case 3:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, itemId);
					} else {
						requestStoragePermissionThen(3, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, itemId);
					} else {
						requestStoragePermissionThen(2, itemId);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, itemId);
					} else {
						requestStoragePermissionThen(1, itemId);
					}
				}
				break;
			// Group 4 shares the label of that row's item, with the app name as fallback.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingLabel(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Group 6 shows the progress dialog, and onPrepareDialog then starts the info lookup
			// for this item.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
		}
		// Every choice that gets past the early checks counts as handled.
		return true;
	}

	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Negative positions are ignored. Any other tapped row starts playing that index.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Does nothing before the time label has been looked up. Otherwise it stops the blinker and
	 * leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first call creates the adapter and later calls give it the new list. Then the saved
	 * scroll position is restored and a pending auto-play starts.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audioplayer_1616225128_96bbfc4cd0));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restored after every list change, so a reload keeps the user's place.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a playlist other
				// than this one. For example, a service paused on this same playlist keeps its
				// track.
				if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
					playTrackAt(autoPlayTrack);
				}
				// Either request is cleared whether or not playback started. With neither pending,
				// the method returns before clearing anything.
				autoPlayTrack = -1;
			} else if (playFirstOnLoad) {
				boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
					playTrackAt(0);
				}
			} else return;
			playFirstOnLoad = false;
		}
	}

	/**
	 * Gives the manager a list carrying only this screen's key, source, modes and owner, then asks
	 * it to expand the four resource arrays into it and save the result to the JSON file.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audioplayer_1616225128_96bbfc4cd0/playlist_75";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// Set before the intent is sent, so the manager finds the list when it handles EXPAND.
		Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616225128_96bbfc4cd0_track_files);
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616225128_96bbfc4cd0_track_titles);
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616225128_96bbfc4cd0_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616225128_96bbfc4cd0_track_types);
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616225128_96bbfc4cd0_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON list no older than maxAge milliseconds. The receiver
	 * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAge) {
		Intent refreshIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1616225128_96bbfc4cd0.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1616225128_96bbfc4cd0_PlaylistManager.class);
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1616225128_96bbfc4cd0_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(refreshIntent);
	}

	/**
	 * Without the menu item, the request is stored in refreshAnimating and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists, and always drops any stored request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * False for a null uri, so an item without a uri also skips the stream lookup.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts. Read-only or removed storage fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A named file for the shuffle and repeat modes, separate from the per-activity preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference comes first. loadSavedShuffleMode supplies SEQUENTIAL as its default
	 * whenever preferences exist, so the list and service fallbacks apply only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
	 * Same order as getShuffleMode: preference, then list, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// valueOf throws if the stored text is not a ShuffleMode name.
			String audioMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(audioMode);
		}
		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String repeatMode = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return result;
	}

	/**
	 * Scrolls to the first fully visible row that saveListPosition stored, or to row 0 when
	 * nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null) return;
		int listIndex = preferences.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row under listIndex, and with a list also its player state
	 * and current index, in the per-activity preferences.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, meaning no row is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences == null) return;
			SharedPreferences.Editor editor = preferences.edit();
			if (editor == null) return;
			editor.putInt("listIndex", listIndex);
			if (playlist != null) {
				// The stored player state comes from the list's playerState, which
				// syncServicePlaylist copies from the service.
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
