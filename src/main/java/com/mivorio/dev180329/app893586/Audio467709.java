/*
 * Runs a playlist screen that plays tracks through a bound AudioService and keeps per-track
 * download state in step through a bound AudioCacheService. From a track's context menu the user
 * can set it as a ringtone, notification or alarm sound, share it, or look up its track info.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of that. The playlist is built straight from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service that answers by broadcast, after which the activity swaps
 * in the new list, hands it to the player service and refreshes the RecyclerView adapter. Player
 * broadcasts drive the seek bar, time labels, play/pause buttons and a blinking time label while
 * paused, while shuffle and repeat modes persist in shared preferences and are mirrored into both
 * the local and the service playlist.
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
 * Activity that owns the playlist view and the music controls; it is also the click listener for
 * the controls and the item and context-menu listener for the playlist adapter.
 */
public class Audio467709 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId.
	 */
	int appNameId = -1;

	// Background color of the music controls, taken from the toolbar swatch
	private int toolbarColor;

	/**
	 * Asks for track 0 to start once both the playlist and the player service are available;
	 * onServiceConnected and refreshList consume it and clear it, and onCreate always starts it as
	 * false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Sound-type request being worked through permission prompts: 1 ringtone, 2 notification, 3
	 * alarm, matching the context-menu group ids; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track the pending sound-type request applies to; -1 when none is
	 * pending, and reset together with pendingRequestCode on every cancel or completion path.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the playlist comes from the playlist manager instead of straight from resource
	 * arrays; it survives restarts through the instance state and gates both the save in onStop
	 * and the resume logic in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found; several
	 * branches compare it with the no_track string to tell a real status message from the
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Created once and reused, so a new announcement replaces the text of the toast already on
	 * screen instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether, so refresh progress can
	 * only be shown for an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * Remembers that refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Refresh menu item whose action view is expanded to show progress; null when the menu is not
	 * built yet or when refresh is not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Colors used to tint the controls; applyThemeColors, called at the end of onCreate and again
	 * when the toolbar swatch is ready, replaces this initial value.
	 */
	private int activeColor = -536870913;
	private int dimColor = -536870913;

	/**
	 * serviceBound follows the player connection callbacks, while bindPending is set as soon as
	 * bindService is called so onStart does not bind a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Switches for the context-menu entries; onContextItemSelected checks the same flags again
	 * before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blinker gives the current-time label on its next tick; it flips each time the
	 * label is toggled.
	 */
	private boolean blinkOn = false;

	// @Nullable
	private AudioService audioService;

	// @Nullable
	private TrackInfoLoader currentTask;

	// @Nullable
	private Playlist playlist;

	/**
	 * Created with the activity, on the thread that constructs it; track-info callbacks post their
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
	 * priority over pendingAutoPlay and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; a null field means the receiver
	 * is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// @Nullable
	AudioItem pendingItem;

	// @Nullable
	MetadataTask infoTask;

	// @Nullable
	private View trackInfoView;

	/**
	 * Track-info dialog contents: showTrackInfo fills them, onPrepareDialog reads them for dialog
	 * 2, and onSaveInstanceState and onCreate carry them across a restart, so the dialog can be
	 * rebuilt without a new lookup.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	/**
	 * URI of the stream whose info lookup last failed; hasNewStatus compares against it so that
	 * stream is not queried again. It is written from lookup callbacks, hence volatile.
	 */
	volatile String lastBadHtml;

	// @Nullable
	private SeekBar seekBar;

	// @Nullable
	private ImageButton playButton;

	// @Nullable
	private ImageButton pauseButton;

	// @Nullable
	private TextView totalTimeView;

	// @Nullable
	private TextView currentTimeView;

	// @Nullable
	private TextView titleView;

	//@NotNull
	protected LinearLayoutManager layoutManager;

	//@NotNull
	protected RecyclerView recyclerView;

	// @Nullable
	private CacheSyncTask cacheTask;

	/**
	 * Player connection: adopts the bound service, reconciles the service's playlist with this
	 * screen's list, then runs any pending auto-play and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder service)
		{

			// The binder carries a reference to the service object; the steps below test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs first so the seek bar, labels and buttons reflect the service state before the
			// playlists are reconciled.
			updateControls();

			// A paused player for this list starts the blinking time label at once, without
			// waiting for the next state broadcast.
			if (audioService != null && serviceHasThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Init the blinker based on being paused
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciliation needs both sides; if the playlist has not loaded yet, the playlist
			// receiver hands it to the service later.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSamePlaylist matches is adopted as this
				// screen's list, so both share one object and its current index; an empty or
				// missing service list is replaced by ours instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Update our playlist from the service
						playlist = servicePlaylist;
						// Starting over at position 0 without auto-resume applies to both
						// branches, so a newly bound service does not pick up an old playback
						// position for this list.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Now that we have a playlist, update our adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play happens here only when the playlist was already loaded at connect
				// time; otherwise refreshList performs it. Clearing both flags afterwards keeps
				// the other path from starting the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
			// show the stored modes even when the service holds other settings.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	// @Nullable
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again on connection; onStop uses it to
	 * decide whether to unbind.
	 */
	private boolean cacheBound;

	/**
	 * Cache connection: points the cache service at the shared cache file, merges in this screen's
	 * own cache file, then starts a CacheSyncTask to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(
				ComponentName name,
				IBinder service)
		{

			// Unlike the player connection, the steps below use cacheService without a null test.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Connect our service to the shared cache file and to our own cache file
			cacheService.setCurrentFile("audio_cache.dat");
			// The shared file becomes the current file first, then this activity's own file is
			// merged into it.
			cacheService.mergeCacheFile("Audio467709_cache.dat");
			// A new sync runs on every connection; onStop cancels it, and the task reads the
			// activity's fields from its background thread.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio467709.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName name)
		{

			cacheBound = false;
			// cacheService itself is only dropped by onStop.
			currentTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time label, so while paused it flashes; stopBlink halts the
	 * timer and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{

		@Override
		public final void run()
		{

			// Without the label, blinkOn is not flipped either, so the phase is unchanged until
			// the view exists.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current-time label from the player, then re-posts itself 1000 ms
	 * later while the track is playing, which gives a once-per-second update that ends by itself
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{

			if (audioService != null && seekBar != null)
			{
				int trackPosition = audioService.getPosition();

				// The service reports -1 when it has no position; the label then shows 0:00
				// instead of a formatted negative time.
				if (trackPosition != -1)
				{
					seekBar.setProgress(trackPosition);
					setCurrentTime(TimeFormatter.format(trackPosition));
				} else
				{
					seekBar.setProgress(trackPosition);
					setCurrentTime("0:00");
				}

				// If the track is playing, update it each second
				if (audioService.isPlaying())
				{
					// Scheduling on the seek bar ties the loop to that view; once the player is
					// not playing, nothing re-posts and the loop ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by any of album, artist and year in
	 * parentheses, plus the URI for remote items; with no title, the URI alone is used. For title
	 * "Song", album "Blue", year "1999", local, p becomes "Song (Blue, 1999)". The return is
	 * always the listening_to string with p filled in, even when p is empty.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String p = "";

		if (audioItem != null)
		{
			String t = audioItem.title;

			if (t != null && t.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// Tracks whether a part was written already, so ", " goes only between present
					// parts and never after the opening parenthesis.
					boolean delimit = false;

					t += " (";

					if (hasAlbum)
					{
						t += album;
						delimit = true;
					}

					if (hasArtist)
					{
						if (delimit)
						{
							t += ", ";
						}

						t += artist;
						delimit = true;
					}

					if (hasYear)
					{
						if (delimit)
						{
							t += ", ";
						}

						t += year;
						delimit = true;
					}

					t += ")";
				}

				// Remote items get their URI after a space, e.g. "Song (Blue) http…"; t is never
				// empty here because this branch needs a title.
				if (audioItem.isRemote())
				{
					if (t.length() > 0)
					{
						t += " ";
					}

					t += audioItem.uri;
				}

				p = t;
			} else
			{
				// Title missing: the URI, when present, becomes the whole description with no
				// parentheses.
				t = audioItem.uri;

				if (t != null && t.length() > 0)
				{
					p = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, p);
	}

	/**
	 * Second step of setting a sound: records the request, then either asks for external storage
	 * write permission or, when it is already granted, maps request code 1, 2 or 3 to a ringtone,
	 * notification or alarm type and calls setAsSound. A permission answer returns through
	 * onRequestPermissionsResult, which uses the stored pending values.
	 */
	private void applySoundType(int requestCode, int index)
	{

		// Stored first because every asynchronous path below, including the rationale dialog and
		// the permission callback, reads these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		/*
		 * Check for a required permission
		 */

		int permissionCheck = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When the user has refused before, a confirm dialog explains the request; otherwise the
		// system prompt appears directly. Either way requestCode reaches
		// onRequestPermissionsResult, whose cases 1 to 3 match the codes used here.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			/**
			 * Ask for a permission, but if we've been ask for it in the past,
			 * then display a dialog telling the user to allow the permission
			 * then
			 */
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				/**
				 * The user has denied access to this permission before, so we
				 * need to display a dialog telling the user to allow it
				 */

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{

					@Override
					public final void onClick(
							DialogInterface dialog,
							int which)
					{

						// The same listener serves both dialog buttons; only the positive one asks
						// for permission, and any other button drops the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission via a dialog
								ActivityCompat.requestPermissions(
										Audio467709.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(
							DialogInterface dialog)
					{

						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				// Cancelling the dialog, for example with Back, clears the pending request just
				// like the negative button.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else
			{
				// No explanation needed, just ask for the permission
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else
		{
			// Permission already granted: the sound is set right away, and codes other than 1 to 3
			// do nothing.
			switch (requestCode)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			/*
			 * The request has been handled, so clear the pending values
			 */
			pendingRequestCode = -1;
			// Cleared only on the granted path; the other paths keep the values for their
			// callbacks.
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist, accepting it up
	 * to the given age.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{

		// Start loading the playlist
		Intent intent = new Intent(
				"com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.action.LOAD",
				null,
				this,
				Audio467709_PlaylistManager.class);

		// Specify the filename to load the playlist from
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467709_playlist.json");
		// The age limit is forwarded as given: onCreate passes 86,400,000 ms (24 hours) normally
		// and 0 when track info was showing or being fetched, and onRestart passes 86,400,000
		// after a saved status. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		// Start the asynchronous loading of the list
		startService(intent);
	}

	/**
	 * Ends a track-info lookup: clears the lookup state at once, then on the handler's thread
	 * removes the progress dialog (id 3), fills the track-info fields and shows the info dialog
	 * (id 2). Lookup callbacks call it, so the UI work is posted instead of done inline.
	 */
	void showTrackInfo(
			final AudioItem audioItem,
			final StreamInfo streamInfo)
	{
		// Cleared before posting so that cancelling the progress dialog in the meantime finds no
		// running task to cancel.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// The Runnable captures audioItem and streamInfo; the fields it writes are only read
			// once dialog 2 is prepared.
			handler.post(new Runnable()
			{

				@Override
				public final void run()
				{

					// Remove the "Getting Track Info..." dialog
					removeDialog(3);

					String shoutcast;

					// This is a reference comparison with StreamInfo.empty(), the value passed
					// when a stream failed before. Only that object, or null, takes the "no
					// results" branch.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						// The stream's current song goes on its own paragraph under the item
						// title, e.g. "Radio" and "Song X" give "Radio", a blank line, then "Song
						// X".
						String nl = System.getProperty("line.separator");

						// An empty song title leaves only the item title, so the blank lines never
						// appear on their own.
						if (streamInfo.getSongTitle().length() > 0)
						{
							trackTitle = audioItem.title + nl + nl + streamInfo.getSongTitle();
						} else
						{
							trackTitle = audioItem.title;
						}

						// Display results from Shoutcast
						shoutcast = getString(
								streamInfo.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ nl
								+ getString(
										R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners)
								+ nl
								+ getString(
										R.string.metadata_peak_listeners,
										streamInfo.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else
					{
						// No results from Shoutcast
						trackTitle = audioItem.title;
						shoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows; only title, stream details and description can show.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					// Each new lookup opens the dialog at the top; only a restored dialog reuses a
					// saved scroll offset.
					trackInfoScrollY = 0;

					// Set before showDialog because onPrepareDialog fills dialog 2 only while this
					// flag is true.
					showingTrackInfo = true;
					showDialog(2);

					hasNewStatus(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Colors the shuffle button: SHUFFLE keeps its current drawable in the active color,
	 * SEQUENTIAL resets the drawable and dims it, and any other mode is dimmed and returns early.
	 * Missing views are ignored.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (ib != null)
		{
			int color;

			switch (mode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					ib.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;

				default:
					ib.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, then to the service's copy, then updates the
	 * indicator, saves it as PLAYLIST_MODE in the audio preferences and shows the announcement. A
	 * null or empty announcement shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
	{
		// Put it in the playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// Switching to SHUFFLE reorders the list at once; switching to SEQUENTIAL only records
			// the mode here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// And in the service's copy of the list if it exists
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		// The service copy is shuffled only when there is no local list or hasSameOrder says the
		// two differ; when they already match, such as after sharing one object, the service list
		// keeps the order just produced.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Only shuffle in the service's playlist if they're different
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(mode);

		// Save it in the audio preferences
		SharedPreferences prefs = getAudioPrefs();

		// commit writes synchronously, so the next getShuffleMode call reads the new value.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0)
		{
			// Display the announcement
			showToast(announcement);
		}
	}

	/**
	 * Picks the repeat icon and tint: OFF uses the repeat icon dimmed, ONE_TRACK the repeat-one
	 * icon in the active color, ALL_TRACKS the repeat icon in the active color; other values are
	 * dimmed and return early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

		if (iv != null)
		{
			int color;

			// The filter applied after the switch is the one that stays on the view.
			switch (mode)
			{
				case OFF:
					iv.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					iv.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local playlist, then updates the
	 * indicator, saves it as REPEAT_MODE and announces it when an announcement is given. Menu
	 * paths pass null so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
	{
		// Update the service if it's there
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Put it in the playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Display it in the toolbar
		updateRepeatIndicator(mode);

		// Save it in the audio preferences
		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0)
		{
			// Display the announcement
			showToast(announcement);
		}
	}

	/**
	 * Both buttons share okClick, which must tell them apart by the which argument; cancelListener
	 * handles dismissal without a button.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okClick,
			DialogInterface.OnCancelListener cancelListener)
	{

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClick)
				.setNegativeButton(android.R.string.cancel, okClick)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this screen's playlist, so playback of another list shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The button views are looked up lazily and cached; onStop does not clear them.
		boolean showPause = playing && serviceHasThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI unless it is the stream whose last lookup failed; null gives false.
	 * Onprepare uses it to skip a network lookup for a stream known to fail.
	 */
	private boolean hasNewStatus(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound on API 23 and up when system settings cannot be written:
	 * records the request, explains why, and on OK opens the system screen for this package with
	 * request code 50. onActivityResult then checks the permission again and continues with
	 * applySoundType.
	 */
	private void requestSettingsPermission(
			int requestCode,
			int index)
	{

		// Stored before the dialog, because the settings screen returns through onActivityResult,
		// which only has these fields to know which sound and track were meant.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		/*
		 * Writing system settings needs the user's consent from the
		 * settings screen, so explain it before sending them there.
		 */

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public final void onClick(
					DialogInterface dialog,
					int which)
			{

				// Only OK leaves the request pending; Cancel and any other button drop it.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the write-settings screen for this application
						// instead of the general list.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{

			@Override
			public final void onCancel(
					DialogInterface dialog)
			{

				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Shows a short toast for non-empty text, reusing one Toast so quick successive announcements
	 * replace each other.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created with empty text, since setText below supplies the message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Resolves the active and dimmed control colors and tints the play, pause, prev, next, title
	 * and time views with the active color and the shuffle and repeat indicators with the dimmed
	 * one. -1 means resolve from the toolbar theme; any other value is used directly.
	 */
	private void applyThemeColors(int color)
	{
		// When the theme has no toolbar attribute, activeColor keeps its previous value.
		if (color == -1)
		{
			int attId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (attId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attId));
				activeColor = color;
			}
		} else
		{
			activeColor = color;
		}

		// dimColor starts equal to activeColor and is replaced only when the toolbar theme can
		// supply a secondary color for it.
		dimColor = activeColor;

		int attId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (attId != 0)
		{
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attId), activeColor);
		}

		// Apply colors...

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);

		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentTextView != null)
		{
			timeCurrentTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffleImageView != null)
		{
			indicatorShuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeatImageView != null)
		{
			indicatorRepeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);

		if (timeTotalTextView != null)
		{
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, there is a playlist, the index is valid, the
	 * item is not a live stream, and a ringtone is only asked for on a device with phone service.
	 * Each failure shows a long toast naming the sound type; success starts SetRingtoneService
	 * with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		// Before we start anything, verify that we have external storage
		if (!isStorageMounted())
		{
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();

			return;
		}

		// An out-of-range index yields null, which takes the could-not-get-item message instead of
		// throwing.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

			if (audioItem != null)
			{
				// Live streams cannot be set as any sound type; the phone check below applies only
				// to ringtones, so notification and alarm sounds are still allowed on devices
				// without phone service.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else
				{
					// Send an intent to do the work
					Intent intent = new Intent(this, SetRingtoneService.class);

					// The folder goes along with the item, and the service reports back with
					// RINGTONE_SET or ERROR broadcasts.
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
			} else
			{
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the total-time label lazily, caches it and ignores the call when the view is
	 * missing.
	 */
	private void setTotalTime(String length)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(length);
		}
	}

	/**
	 * Plays the track at index: sets it as the local current track, hands the playlist to the
	 * service and sends the play action with TRACK_INDEX. Nothing is sent unless the adapter
	 * returns an item for that index and the service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// Update the current for playTrack
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, not the playlist, so a playlist whose adapter is not
		// set yet plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		// Without a bound service only the current index changes.
		if (audioItem != null && audioService != null)
		{
			// Start it directly
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			// TRACK_INDEX tells the service which entry of the playlist just handed over to start.
			intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);

			// Start the service in the background
			startService(intent);

			// Forget any cached title values, so they'll be updated
			titleView = null;

			// titleView is nulled just above so the next title update looks the view up again.
			// When the connection is not up yet, the same play intent is used to bind;
			// onServiceConnected then calls updateControls.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
			{
				updateControls();
			}
		}
	}

	/**
	 * Looks up the current-time label lazily and caches it; stopBlink and the blinker need this
	 * cached view.
	 */
	private void setCurrentTime(String position)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(position);
		}
	}

	//@NotNull
	private static String getEventAction()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//@NotNull
	private String getSoundTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException, and the shown callers pass only TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM.
		int soundNameId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(soundNameId);
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with files on disk and
	 * with the player: pinned entries lose their pin when caching is off or their file is gone,
	 * unpinned downloaded entries are pinned or reset to NONE, queued entries start downloading
	 * when auto-download is on, and play state is moved to the current item. It returns whether
	 * anything changed so onPostExecute can refresh the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the background thread reads the playlist and both
		 * services through it.
		 */
		Audio467709 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Any pin, status or download-trigger change sets this; onPostExecute uses it to
			// decide on a list refresh.
			boolean changed = false;

			// Read once; the checks below use this local copy even if the activity field changes
			// meanwhile.
			AudioCacheService cache = activity.cacheService;
			if (activity.playlist != null
					&& cache != null)
			{
				// Both settings are read once per pass, so toggling them mid-pass has no effect
				// until the next connection.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// We have both a service and the cache...
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, the comparison is made against
					// AudioItem.empty(); isCurrent is only ever used together with sameList.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// Checked before each item so cancelling in onStop ends the pass after the
					// current item instead of after the whole list.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							// Compares with the player's current item, which drives the STOPPED
							// test and the state copy below.
							boolean isCurrent = item.isSameAs(current);

							// Items with no cache entry are skipped by the pin pass but can still
							// receive the player state below.
							if (cache.containsItem(uri))
							{
								CacheItem ci = cache.getCacheItem(uri);

								// A pinned item keeps its pin only while caching is enabled and
								// its named file exists; an empty file name counts as missing.
								if (ci.pinned)
								{
									// Unpin the item if caching is off or its file is gone
									boolean exists = false;

									if (enabled &&
											cache != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0)
									{
										File f = new File(cache.getItemPath(ci.fileName));
										exists = f.exists();
									}

									if (!exists)
									{
										cache.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Pin a downloaded item whose file is still there,
									// otherwise discard it
									boolean exists = false;

									if (enabled &&
											cache != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0)
									{
										File f = new File(cache.getItemPath(ci.fileName));
										exists = f.exists();
									}

									if (exists)
									{
										cache.setItemFlag(uri, true);
									} else
									{
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state read here drives downloading queued items and stopping
								// items that show PLAYING or STREAMING without being the current
								// track.
								CacheItem.CacheState state = ci.state;

								// Example: auto-download on, a QUEUED podcast file that is
								// downloadable and not live starts downloading; a PLAYING entry
								// for track 3 while track 5 plays is set to STOPPED.
								if (autoEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
											!item.type.isLiveStream())
									{
										cache.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!sameList || !isCurrent))
								{
									// No longer playing this one
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the player's state on the current item
							if (sameList && isCurrent)
							{
								// Playing-and-streaming becomes STREAMING, playing from a file
								// PLAYING, paused PAUSED; any other player state leaves the entry
								// alone.
								CacheItem.CacheState state = null;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									} else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}

								if (state != null)
								{
									cache.setItemStatus(uri, state);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// We've just got the cache and the playlist to work with
					int count = activity.playlist.size();

					// No player service: only the pin and discard pass runs, without downloads or
					// play-state updates.
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (cache.containsItem(uri))
							{
								CacheItem ci = cache.getCacheItem(uri);

								if (ci.pinned)
								{
									// Unpin the item if caching is off or its file is gone
									boolean exists = false;

									if (enabled &&
											cache != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0)
									{
										File f = new File(cache.getItemPath(ci.fileName));
										exists = f.exists();
									}

									if (!exists)
									{
										cache.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Pin a downloaded item whose file is still there,
									// otherwise discard it
									boolean exists = false;

									if (enabled &&
											cache != null &&
											ci.fileName != null &&
											ci.fileName.length() > 0)
									{
										File f = new File(cache.getItemPath(ci.fileName));
										exists = f.exists();
									}

									if (exists)
									{
										cache.setItemFlag(uri, true);
									} else
									{
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			// The background result is the changed flag boxed as Boolean.
			Boolean did = (Boolean) o;

			// A refresh needs a pass that was not cancelled, changed something and still has a
			// list to redraw.
			if (!isCancelled() &&
					did &&
					activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist isSamePlaylist this screen's list; it gates broadcast
	 * handling, the pause button, seeking and prev/next.
	 */
	private boolean serviceHasThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate settings permission, so writing is taken as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Reports false only when the TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean available = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);

		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			available = false;
		}

		return available;
	}

	/**
	 * Only the fully mounted state counts, so read-only or missing storage both fail.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Taps on the playlist play the tapped track; a negative position does nothing.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);

			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * If the menu has not been created yet, startProgressWhenReady asks onCreateOptionsMenu
	 * to start the animation later.
	 */
	private void showRefreshAction()
	{
		// Expanding the refresh item's action view is what shows the progress; the flag is cleared
		// since the request is satisfied.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
		{
			// Show it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
	 * the progress again.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the player: when the service holds this playlist and has a
	 * track, sets the seek range, title, position, total time, starts progress updates and
	 * installs the seek listener; otherwise disables the seek bar, resets the labels, stops
	 * blinking and redraws the list.
	 */
	private void updateControls()
	{
		// Looked up again on every call because onStop nulls seekBar; when it is missing, nothing
		// at all is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Another list playing in the service counts like no service here, so controls stay
			// disabled for this screen.
			if (audioService != null && serviceHasThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's range is the track duration, so progress values are track
					// positions in the same units the service reports.
					seekBar.setMax(audioService.getDuration());

					// Update the track title if there isn't a track title being shown
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 means the service has no position yet; the bar and label then show the
					// start.
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-per-second progress loop; it stops by itself when playback
					// ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is installed on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; progress set from code is ignored. The
						// label follows the drag, but the player seeks only while it holds this
						// playlist.
						if (fromUser &&
								audioService != null)
						{
							if (serviceHasThisPlaylist())
							{
								// Seek in the current track
								audioService.seekTo(progress);
							}

							// Put the new position (in milliseconds) into the part of the view
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				// Play and pause visibility follow the service's real playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				// The view should appear disabled
				seekBar.setEnabled(false);
				// No track for this screen: the bar is emptied as well as disabled.
				seekBar.setProgress(0);

				// Update the buttons
				updatePlayPauseButtons(false);

				// Clear the text
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Clear the blinker if there is one
				stopBlink();

				// Update the adapter so the paused item is no longer marked
				RecyclerView.Adapter ra = recyclerView.getAdapter();

				if (ra != null)
				{
					ra.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the player service's broadcasts and applies them to the controls, but only while
	 * the service holds this screen's playlist, so events from playing another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// TRACK_CHANGED is also registered in onStart, but no branch below handles it.
			String action = intent.getAction();

			// If we're not playing from the current list, ignore events
			// that we might receive from another one!
			if (!serviceHasThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant, since valueOf throws for any
				// other string, including null.
				String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

				switch (ps)
				{
					// Preparing shows the pause button and the new title right away and resets the
					// position, before any Playing event.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Turn off the blinker
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// Playing reruns the full control update, which also restarts the progress
					// loop.
					case Playing:
						// Adjust the controls based on playing or not
						updateControls();
						updatePlayPauseButtons(true);

						// Turn off the blinker
						stopBlink();
						break;

					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					// The seek bar may have been released by onStop, so it is looked up again
					// before it is reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						// Turn off the blinker
						stopBlink();

						// Clear the status text
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							// On stop, any title other than the no_track placeholder is blanked,
							// including a now-playing text or error message.
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Notify the adapter our items have changed so we can
				// update the status in each
				RecyclerView.Adapter ra = recyclerView.getAdapter();

				// Every state change redraws all rows so the play-state markers in the list follow
				// the player.
				if (ra != null)
				{
					ra.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position has changed, update the display
				if (seekBar != null)
				{
					// Put the new position (in milliseconds) into the seek bar
					int position = intent.getIntExtra(
							"com.mivorio.dev180329.app893586.extra.SEEK_POSITION",
							0);

					// Missing SEEK_POSITION extras count as position 0.
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update the title if we have any text to use
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder; otherwise, while stopped and showing
				// another status, the title is blanked instead.
				if (nowPlaying == null ||
						nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				} else
				{
					// While stopped, keep a status message other than "no track" off the title
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				// Example: text "Song A" while playing shows "Song A"; the same text while stopped
				// with an error shown gives an empty title.
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
			{
				// Update the title if we have an error message
				String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");

				// A null message leaves the current title unchanged.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Records the status text, then looks up and caches the title view; the text is kept even when
	 * the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards: a playlist shell with key, source, modes and owner is stored in the manager's
	 * static slot, then an EXPAND intent carries the array ids and file name. PLAYLIST_EXPANDED or
	 * an ERROR broadcast hides the progress started at the end.
	 */
	private void expandPlaylist()
	{
		// Process all of the remaining items
		Intent intent = new Intent(
				"com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio467709_PlaylistManager.class);

		// Set up the playlist using our resource IDs
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same key as the playlist onCreate builds from resources, so both routes yield what
		// isSamePlaylist can match.
		expander.key = "Audio467709/playlist_39";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Stored before startService, so the shell is already in place when the EXPAND intent is
		// delivered.
		Audio467709_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio467709_track_files);
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio467709_track_titles);
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio467709_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio467709_track_types);
		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audio467709_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch below does
		// not call savePlaylist.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Make sure the Playlist's items are retrieved
		startService(intent);

		// Start putting the refresh animation into the action bar
		showRefreshAction();
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected in it.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			// A service with no playlist simply receives the new one below, with no index or state
			// copied.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service plays some list other than this screen's old one, the new list
				// is handed over only if it is the same playlist, keeping the service's current
				// track selected in it.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different playlist leaves the service untouched and returns before
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service list's own index is kept when it still points at the item the
					// player reports as current.
					int index = servicePlaylist.getCurrentIndex();

					// Otherwise the player's current item is searched in the new list first by
					// item, then by URI. Example: the player is on URI U, stored at index 4 before
					// and at 2 after expansion; index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							// If the player has no current item, index becomes -1, which
							// isValidIndex rejects, so the new list keeps its own index.
							index = newPlaylist.indexOf(current);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else
						{
							index = -1;
						}
					}

					// An index not found in the new list is dropped, leaving the new list's index
					// as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the player's state onto the list that is about to replace the service
				// copy.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both when the service had no list and after reconciliation; the service
			// starts over at position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces this screen's
	 * list and goes to the service and adapter, NOT_LOADED starts an expansion, and
	 * ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// PLAYLIST_SAVED is registered but needs no action.
			String action = intent.getAction();

			if ("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before playlist is replaced: it compares the service list with
				// the old local list. A service with no list, or one holding this playlist, gets
				// the new list below.
				boolean updateAudio = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve the last settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read from preferences first, so the user's saved modes override whatever the
				// loaded file held.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio467709_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The manager's static slot is the channel for the loaded list; a null slot
					// ignores the broadcast.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service with this as our list
					updateServicePlaylist(playlist);

					// Populate the PlaylistAdapter and notify it that the
					// contents have changed
					refreshList();

					// Update the indicators in the toolbar
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved straight back through the manager, refreshing
					// the saved copy.
					savePlaylist();

					// Hands the list over even if updateServicePlaylist returned early, as long as
					// the service held no list or this playlist before.
					if (updateAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Update our state based on the service
					updateControls();

					// After a load, a paused player for this list starts the blinker, as
					// onServiceConnected does.
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Turn on the blinker
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If we didn't have the playlist, expand it
				expandPlaylist();
			} else if ("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except it does not save, since expansion asks the
				// manager to save, and the control update and blinker are left to later events.
				boolean updateAudio = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Preserve the last settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio467709_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service with this as our list
					updateServicePlaylist(playlist);

					// Populate the PlaylistAdapter and notify it that the
					// contents have changed
					refreshList();

					// Update the indicators in the toolbar
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Make sure the "loading" indicator stops
				hideRefreshAction();
			} else if ("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the reason
				String reason = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");

				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
				// otherwise; only ERROR_EXPANDING needs action here.
				if (reason != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(reason);

					switch (ps)
					{
						case ERROR_EXPANDING:
							// Make sure the "loading" indicator stops
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Puts the current playlist into the RecyclerView, creating the adapter once and swapping the
	 * playlist in later, restores the saved scroll position, then runs any pending auto-play when
	 * the player service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is built with this activity as its click and context-menu listener and
			// with the row layout for this screen.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio467709));
			} else
			{
				PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

				if (pa != null)
				{
					pa.setPlaylist(playlist);
				}
			}

			// The scroll position comes from the activity's own preferences, saved by
			// saveScrollPosition.
			restoreScrollPosition();

			// Without a service, auto-play stays pending for onServiceConnected.
			if (playlist != null &&
					audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					// Compare to see if we really need to update
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

					// A track starts only when the player is stopped, or paused on another list,
					// so it never interrupts playback already underway. The flags are cleared
					// either way.
					if (audioService.isStopped() ||
							(audioService.isPaused() &&
									!sameList))
					{
						// Update the service and start it
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay)
				{
					// Compare to see if we really need to update
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() ||
							(audioService.isPaused() &&
									!sameList))
					{
						// Update the service and start it
						playTrack(0);
					}

					pendingAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named private file, separate from the activity's own
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
	}

	//@NotNull
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatMode returns null only without a preferences object; the stored value defaults
		// to OFF, so the playlist and service fallbacks below run only in that case.
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			} else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	//@Nullable
	private Playlist.RepeatMode loadRepeatMode()
	{
		// Get the selected repeat mode
		SharedPreferences prefs = getAudioPrefs();
		// A stored name must match a RepeatMode constant; valueOf throws for any other value.
		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	//@NotNull
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the stored value defaults to SEQUENTIAL, so the fallbacks run only when
		// no preferences object is available.
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	//@Nullable
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Get the selected shuffle mode
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null)
		{
			// A stored name must match a ShuffleMode constant; valueOf throws otherwise.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * Scrolls the list back to the first item index saved by saveScrollPosition; with nothing
	 * saved it scrolls to index 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// Retrieve the index of the first item visible in the list
			int i = prefs.getInt("listIndex", 0);

			// The layout manager is created in onCreate before any call here.
			if (layoutManager != null)
			{
				// Restore the previous selection
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * Saves the index of the first fully visible row, plus the playlist's player state and current
	 * index, to the activity's preferences.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, as in an empty list, is stored as 0 so restoreScrollPosition gets a
			// valid index.
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// listIndex is the key restoreScrollPosition reads back.
					editor.putInt("listIndex", pos);

					// If we have a playlist, save its player state and current track
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds a row's context menu: the group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the playlist index, which
	 * onContextItemSelected reads back. Invalid indexes get no menu entries.
	 */
	@Override
	public final void onCreateContextMenu(
			ContextMenu menu,
			int itemIndex)
	{

		if (playlist != null &&
				playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null)
			{
				// The header is the track title; the info entry is offered only when the item
				// exists.
				menu.setHeaderTitle(audioItem.title);
				menu.add(
						6,
						itemIndex,
						0,
						R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with phone service, matching the check
			// setAsSound makes again.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(
						1,
						itemIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(
						2,
						itemIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(
						3,
						itemIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(
						4,
						itemIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Saves the current playlist through the manager: the list goes into the manager's static
	 * slot, then a SAVE intent names the file, the one loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.action.SAVE",
				null,
				this,
				Audio467709_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
				"Audio467709_playlist.json");

		// Set before startService so the manager has this list when the SAVE intent arrives.
		Audio467709_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and leaves the time label visible; both must exist, so with no label found
	 * yet nothing is stopped.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the control buttons: play hands this playlist to the service and starts its current
	 * track, pause and stop send those actions, prev and next go through the service only when it
	 * holds this playlist and otherwise just move the local selection, and the indicators toggle
	 * shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			// Play always hands this screen's playlist to the service, replacing whatever list it
			// held.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Start playing the current list
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent newService = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					// Index 0 is used when there is no playlist.
					newService.putExtra(
							"com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					newService.putExtra(
							"com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
							0);

					// And start the service playing in the background
					startService(newService);

					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause)
			{
				// Pause and stop are sent even when the service plays another list.
				if (audioService != null)
				{
					Intent pauseService = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());

					startService(pauseService);
				}
			} else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopService = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopService);
				}
			} else if (viewId == R.id.prev)
			{
				// Back up a track in the local playlist
				if (serviceHasThisPlaylist())
				{
					// Another list in the service, or none, means prev only moves the local
					// highlight, without playing anything.
					Intent prevService = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(prevService);
				} else
				{
					if (playlist != null)
					{
						// The adapter is redrawn so the selection marker follows the new current
						// index.
						playlist.previous();

						// Update the adapter so it's selection state is updated
						RecyclerView.Adapter ra = recyclerView.getAdapter();

						if (ra != null)
						{
							ra.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next)
			{
				if (serviceHasThisPlaylist())
				{
					Intent nextService = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(nextService);
				} else
				{
					// Advance in the playlist even if it's not playing
					if (playlist != null)
					{
						// The reason MANUAL is passed when stepping forward by hand with nothing
						// playing.
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update the adapter so it's selection state is updated
						RecyclerView.Adapter ra = recyclerView.getAdapter();

						if (ra != null)
						{
							ra.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between
				// the two.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat)
			{
				// Cycle through the repeat modes
				Playlist.RepeatMode mode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// announcement.
				switch (mode)
				{
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Acts on a context-menu choice: the group id picks the action and the item id is the playlist
	 * index set in onCreateContextMenu. Every listed group returns true even when its checks stop
	 * it; unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id doubles as the playlist index.
		int itemIndex = item.getItemId();

		if (itemIndex != -1)
		{
			// Only some actions are reported to analytics
			boolean ok = false;
			AudioItem audioItem;

			switch (item.getGroupId())
			{
				// Sound types first need permission to write settings on API 23 and up, then
				// applySoundType checks storage permission; the request code doubles as the sound
				// type.
				case 1: // ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							applySoundType(1, itemIndex);
						} else
						{
							requestSettingsPermission(1, itemIndex);
						}
					}
					break;

				case 2: // notification
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							applySoundType(2, itemIndex);
						} else
						{
							requestSettingsPermission(2, itemIndex);
						}
					}
					break;

				case 3: // alarm
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							applySoundType(3, itemIndex);
						} else
						{
							requestSettingsPermission(3, itemIndex);
						}
					}
					break;

				case 4: // share
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);

							if (audioItem != null)
							{
								// The share text from describeItem names the track, with album,
								// artist, year and URI when known.
								String text = describeItem(audioItem);

								if (text.length() == 0)
								{
									text = getString(
											R.string.listening_to,
											AppInfo.getAppName(
													this,
													appNameId));
								}

								// Start the sharing dialog
								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(
										Intent.EXTRA_TEXT,
										text);
							} else
							{
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// Stores the item and shows progress dialog 3; its onPrepareDialog starts the
				// lookup, and showTrackInfo or a failure path removes it.
				case 6: // Show Track Info
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null)
						{
							// pendingItem is also saved in the instance state, so a restart shows
							// the progress again.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play: asks the cache service to download the item and run a play
				// PendingIntent once done. Only downloadable, non-live items qualify.
				case 11: // Download and play
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							// Two separate request codes from RequestCodes keep the play
							// PendingIntent and the playlist-load PendingIntent distinct.
							// PendingIntents whose intents differ only in extras are otherwise
							// matched to the same one.
							int playingRequestId = RequestCodes.next();
							// The playlist id and the manager's prefix go along so the player can
							// find this list when it starts.
							Playlist targetPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent(
									"com.mivorio.dev180329.app893586.audio.action.PLAY",
									null,
									this,
									AudioService.class);

							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra(
									"com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
									0);

							if (targetPlaylist != null)
							{
								playIntent.putExtra(
										"com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
										targetPlaylist.id);
							}

							playIntent.putExtra(
									"com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
									Audio467709_PlaylistManager.getPrefix());

							if (title != null &&
									!title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
							}

							// Lets the player reload the playlist when it starts
							Intent playLoadIntent = Audio467709_PlaylistManager.createLoadIntent(
									this,
									"Audio467709_playlist.json");

							// A PendingIntent for reloading the playlist rides inside the play
							// intent, with its own request code.
							playIntent.putExtra(
									"com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											RequestCodes.next(),
											playLoadIntent,
											0));

							// Flags 0 with a fresh request code creates a distinct PendingIntent.
							PendingIntent playPending = PendingIntent.getService(
									this,
									playingRequestId,
									playIntent,
									0);

							if (playPending != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true carries the same PendingIntent.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, playPending);
								} else
								{
									Intent cacheDownloadIntent = new Intent(
											"com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									cacheDownloadIntent.putExtra(
											"com.mivorio.dev180329.app893586.extra.FROM_URI",
											audioItem.uri);
									cacheDownloadIntent.putExtra(
											"com.mivorio.dev180329.app893586.extra.AUTOPLAY",
											true);
									cacheDownloadIntent.putExtra(
											"com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
											playPending);

									startService(cacheDownloadIntent);
								}

								ok = true;
							} else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only: the same qualifying checks as download-and-play, but with
				// AUTOPLAY false and no PendingIntent.
				case 12: // Download only
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
						{
							// Without a bound cache service, the download is requested by intent
							// instead of a direct call.
							if (cacheService == null)
							{
								Intent cacheDownloadIntent = new Intent(
										"com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheDownloadIntent.putExtra(
										"com.mivorio.dev180329.app893586.extra.FROM_URI",
										audioItem.uri);
								cacheDownloadIntent.putExtra(
										"com.mivorio.dev180329.app893586.extra.AUTOPLAY",
										false);

								startService(cacheDownloadIntent);
							} else
							{
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				case 13: // Cancel download
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play and Restart both go through playTrack, which restarts from position 0.
				case 14: // Play
				case 15: // Restart
					playTrack(itemIndex);
					ok = true;
					break;

				case 16: // Pause
					// Pause acts only on the track the service is playing from this list; other
					// rows do nothing.
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent newService = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());

						startService(newService);
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent newService = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());

						startService(newService);
					}
					break;

				// Resets the saved position: for the service's current track it also seeks to 0;
				// for any other row only the cache's stored progress is cleared.
				case 18: // Reset the position
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						// The current track is reset even without a cache service, so changed can
						// be true with only the seek applied.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							}

							changed = true;
						} else if (cacheService != null)
						{
							// A track that is not playing can be reset only through the cache
							// service.
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter ra = recyclerView.getAdapter();

							if (ra != null)
							{
								ra.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete removes the cached file, by direct call when the cache service is bound,
				// otherwise by intent.
				case 19: // Delete
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemIndex);

						if (audioItem != null)
						{
							if (cacheService == null)
							{
								Intent cacheDeleteIntent = new Intent(
										"com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheDeleteIntent.putExtra(
										"com.mivorio.dev180329.app893586.extra.FROM_URI",
										audioItem.uri);

								startService(cacheDeleteIntent);
							} else
							{
								cacheService.deleteCached(audioItem.uri);
							}
						}
					}
					break;

				// Returns here, so the shared tail below is skipped for unhandled groups.
				default:
					return super.onContextItemSelected(item);
			}

			if (ok)
			{
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else
		{
			return super.onContextItemSelected(item);
		}

		// Handled groups report true even when their conditions stopped them.
		return true;
	}

	//@NotNull
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio467709_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Builds the screen: inflates the music controls, wires their buttons, sets up the list,
	 * restores saved state, reads any auto-play track, then either asks the playlist manager for
	 * the list or builds it from resources, and finally sets the volume stream, loads the content
	 * ad and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass puts the layout on screen through setContentView, so the views looked up
		// below exist.
		super.onCreate(savedInstanceState);

		// Get a convenient pointer to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The broadcast manager must exist before onStart registers the receivers.
		setToolbarTitle(R.string.Audio467709_activity_title);

		// Inflate the player controls into their stub
		ViewStub stubViewStub = (ViewStub) findViewById(R.id.music_controls);

		// The stub holds the controls layout; if inflation yields no view the stub is hidden.
		if (stubViewStub != null)
		{
			stubViewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stubViewStub.setInflatedId(View.NO_ID);

			View v = stubViewStub.inflate();

			if (v == null)
			{
				stubViewStub.setVisibility(View.GONE);
			}
		}

		// Buttons may already be cached, so each lookup is skipped when done before.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// The RecyclerView is required: later code calls getAdapter on it without a null test.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);

		// Provide a linear layout
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unresolved; the share paths use this id for the app name.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Whether track info was shown or being fetched before a restart
		boolean trackInfoActive;

		// Restores track info, status text and the refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingItem means a lookup was running; it counts as track info being
			// active, and the load below then takes a saved playlist of any age.
			if (pendingItem != null)
			{
				trackInfoActive = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// If there's an action bar, these need to be restored
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// These three restore the refresh item and playlist source settings saved in
			// onSaveInstanceState.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			trackInfoActive = false;
		}

		// Check for an autoplay track to be passed in
		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the launching intent has no track to auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is never requested from onCreate; only autoPlayTrack can start a
		// track.
		pendingAutoPlay = false;

		// When the manager is idle the list is fetched now; otherwise its pending answer arrives
		// by broadcast once onStart registers the receiver.
		if (!Audio467709_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable lists come from the manager; others are built here from resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio467709_track_types,
					R.array.Audio467709_track_files);

			// Expandable: loading starts now, and PLAYLIST_NOT_LOADED leads to an expansion.
			if (playlistExpandable)
			{
				needRefresh = true;

				/**
				 * Start loading the playlist. If track info was active,
				 * accept any age; otherwise accept one up to a day old.
				 */
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio467709/playlist_39";

				// Non-expandable: the list is built synchronously from the four track arrays and
				// shown immediately.
				Playlist.PlaylistExpander fromResources = expander.fromResources(
						this,
						R.array.Audio467709_track_files,
						R.array.Audio467709_track_titles,
						R.array.Audio467709_track_descriptions,
						R.array.Audio467709_track_types);

				fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
				fromResources.shuffleMode = getShuffleMode();
				fromResources.repeatMode = getRepeatMode();
				fromResources.ownerClassName = getClass().getName();

				// Built with the saved shuffle and repeat modes.
				playlist = fromResources.build();

				// Fills the adapter at once; auto-play waits until the service is bound.
				refreshList();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				// A fresh start while the manager is busy computes the flags here, since no saved
				// state supplies them.
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio467709_track_types,
						R.array.Audio467709_track_files);
			}

			// If the list is being expanded, start the progress indicator
			if (Audio467709_PlaylistManager.isExpanding(this))
			{
				// An expansion already running shows the refresh progress, or defers it until the
				// menu exists.
				showRefreshAction();
			}
		}

		// This tells our activity to use the appropriate volume control for the player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad loads into the contentAdLayout view; onDelayedAdLoad loads it again later.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// The rotation is captured at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs: 2 is the track-info dialog built around an inflated view, 3 the
	 * indeterminate progress shown while a lookup runs. Both are then filled by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public final void onClick(
									DialogInterface di,
									int which)
							{
								// OK and cancel both clear the flag, so a later restart does not
								// bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public final void onCancel(
									DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				// Dialog 3 is removed after each lookup, so a new ProgressDialog is built every
				// time.
				ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the dialog; with no task
				// running, the cancel does nothing more.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public final void onCancel(DialogInterface di)
					{
						// Abandon the running lookup
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
	 * Fills the dialogs before they show: dialog 2 gets the track-info fields, hiding each row
	 * whose value is empty, and dialog 3 starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		switch (id)
		{
			case 2:
				// The info dialog is filled only while showingTrackInfo is set and its view
				// exists.
				if (showingTrackInfo &&
						trackInfoView != null)
				{
					// Set the title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					// A missing or empty title shows the track_has_no_title string instead.
					if (titleTextView != null)
					{
						// Use a translated string if there isn't a title somehow
						String value = trackTitle != null && trackTitle.length() > 0 ? trackTitle :
								getString(R.string.track_has_no_title);

						titleTextView.setText(value);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section has a heading, a divider line and a text view, all shown or all
					// hidden together depending on whether the field has text.
					if (trackArtist != null && trackArtist.length() > 0)
					{
						// Set the artist
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						// Hide the artist
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						// Set the album
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						// Hide the album
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						// Set the release year
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						// Hide the year
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);

					// The stream block holds the multi-line status text built in showTrackInfo;
					// files and assets leave it empty.
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						// Set the metadata from Shoutcast
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						// Hide the Shoutcast data
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(
							R.id.description_text);

					// Only the description section restores the scroll offset, since it is the one
					// that can be long.
					if (trackDescription != null && trackDescription.length() > 0)
					{
						// Set the track's description
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Do this so we can restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the content height
								// is known.
								scrollView.post(new Runnable()
								{

									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						// Hide the track's description
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts a lookup for pendingItem: live streams query stream info unless the stream
			// failed before, assets read tags from an asset file descriptor, and other items read
			// tags from their URI.
			case 3:
				// Copied to a final local so the callbacks below keep this item even after
				// pendingItem is cleared.
				final AudioItem item = pendingItem;

				// Have we selected an item?
				if (item != null)
				{
					// Only live streams have stream info; other types read tags from the file.
					if (item.type.isLiveStream())
					{
						// A stream that failed its last lookup skips the network and opens the
						// dialog with the empty info.
						if (hasNewStatus(item.uri))
						{
							pendingItem = item;

							// The task is kept in infoTask so cancelling dialog 3 or onDestroy can
							// stop it.
							StreamInfoTask task = new StreamInfoTask(
									new StreamInfoTask.DownloadListener2()
									{

										// A failed lookup ends in StreamInfo.empty(), taken like
										// no result.
										@Override
										public void onStreamInfo(
												StreamInfo result)
										{
											// A real result clears the failure memory and opens
											// the info dialog.
											if (result != null && result != StreamInfo.empty())
											{
												lastBadHtml = null;
												showTrackInfo(item, result);
											} else
											{
												// Remembering the failed URI lets hasNewStatus skip
												// this stream next time; the progress dialog is
												// removed on the handler thread.
												lastBadHtml = item.uri;
												infoTask = null;
												pendingItem = null;

												if (handler != null)
												{
													handler.post(new Runnable()
													{

														@Override
														public final void run()
														{
															removeDialog(3);
														}
													});
												}
											}
										}

										@Override
										public void onError(
												String stream,
												int code)
										{
											// The failed stream named by the error is remembered,
											// like a failed result.
											lastBadHtml = stream;

											infoTask = null;
											pendingItem = null;

											if (handler != null)
											{
												handler.post(new Runnable()
												{

													@Override
													public final void run()
													{
														removeDialog(3);
													}
												});
											}
										}
									});

							// Stored before execute so a cancel arriving at once still finds the
							// task.
							infoTask = task;
							task.execute(item.uri);
						} else
						{
							// This stream failed before; show what we have
							showTrackInfo(item, StreamInfo.empty());
						}
					} else
					{
						// Files and assets share one callback that opens the dialog or clears the
						// lookup.
						pendingItem = item;

						// A result opens the dialog through showTrackInfo with no stream info; a
						// null result counts as a failure.
						TrackInfoCallback listener = new TrackInfoCallback()
						{

							// A file without readable tags (null) is taken like a failed lookup.
							// Tags are not shown: showTrackInfo blanks artist, album and year.
							@Override
							public void onTrackInfo(
									TrackInfo result)
							{
								// Any non-null result opens the dialog.
								if (result != null)
								{
									lastBadHtml = null;
									showTrackInfo(item, null);
								} else
								{
									lastBadHtml = item.uri;

									infoTask = null;
									pendingItem = null;

									if (handler != null)
									{
										handler.post(new Runnable()
										{

											@Override
											public final void run()
											{
												removeDialog(3);
											}
										});
									}
								}
							}
						};

						// Assets are opened through the asset manager; other items go straight to
						// FileInfoTask with their URI.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);

							infoTask = task;

							try
							{
								String filePath = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								// A non-empty playlist folder prefixes the asset path: folder
								// "audio" and URI "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									filePath = folder + "/" + filePath;
								}

								// openFd throws IOException for a missing asset, handled below
								// like a failed lookup.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								task.execute(afd);
							} catch (IOException ex)
							{
								// A failed open clears the lookup state and removes the progress
								// dialog, as the task's failure paths do.
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(
											new Runnable()
											{

												@Override
												public final void run()
												{
													removeDialog(3);
												}
											});
								}
							}
						} else
						{
							// Read the track info from the stream
							FileInfoTask task = new FileInfoTask(listener);

							// Stored before execute, as with the stream task.
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else
				{
					// Without a pending item there is nothing to look up, so the progress dialog
					// is removed right away.
					if (handler != null)
					{
						handler.post(new Runnable()
						{

							@Override
							public final void run()
							{
								removeDialog(3);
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
	 * Builds the options menu: share is shown as an action or removed, and the refresh item is
	 * kept only for expandable playlists, starting progress that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, share always shows in the action bar with the share icon.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// needRefresh decides whether the refresh item stays; refreshItem is remembered so
		// showRefreshAction can animate it.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries for the saved shuffle and repeat modes before the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null)
			{
				MenuItem option;

				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					option = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else
				{
					option = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}

				if (option != null)
				{
					option.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null)
			{
				// Defaults to the off entry; ONE_TRACK and ALL_TRACKS pick theirs.
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem option = repeatMenu.findItem(id);

				if (option != null)
				{
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu: refresh, repeat modes, share, shuffle modes and stop. Entries not
	 * handled here, or that set no ok, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean ok = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it after the expansion.
				saveScrollPosition();
				expandPlaylist();

				getEventAction();
				getActivityTitleForAnalytics();

				ok = true;
				break;

			// Repeat menu entries act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ok = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ok = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ok = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ok = true;
				break;

			// Share builds its text from the service's now-playing text and remote URI when the
			// service has a track; otherwise from the selected item of the playlist, and falls
			// back to naming the app.
			case R.id.share:
			{
				String text = "";

				// A no_track now-playing text is not shared; only the remote URI is then added.
				if (audioService != null &&
						audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					// Include the URL
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += currentItem.uri;
					}
				} else
				{
					// If we have a current index (even if it's 0), we can share it
					if (playlist != null &&
							playlist.getCurrentIndex() != -1)
					{
						// describeItem returns the listening_to string with the item's title,
						// details and URI, for the selected track.
						text = describeItem(playlist.getCurrentItem());
					}
				}

				// The app-name fallback applies only when no text was produced at all.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				// Start the sharing dialog
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						text);

				startActivity(intent);
				ok = true;
				break;
			}

			// Shuffle entries leave ok false, so the superclass also sees the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Stop reports handled even without a service.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopService = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopService);
				}
				ok = true;
				break;

			default:
				break;
		}

		// The superclass sees every item this method did not mark as handled.
		return ok || super.onOptionsItemSelected(item);
	}

	/**
	 * On return to the screen, an expandable playlist picks up where the manager left off: after
	 * an expansion the list is expanded again, after a save it is reloaded if at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Continue from where the playlist manager left off
			PlaylistStatus ps = Audio467709_PlaylistManager.readStatus(this);

			// Any other status needs no action here.
			if (ps == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (ps == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track-info lookup, the dialog contents and scroll offset, the refresh flags and
	 * the status text, read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is only saved while a lookup is running; its presence tells onCreate a
		// lookup was active.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Kept across restarts so a failing stream still skips its lookup.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo &&
				trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// If there's an action bar, these need to be restored
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list's scroll position each time the screen goes to the background.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save the position of the first completely visible position of the list
		saveScrollPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the instance is
		// retained.
		retainingInstance = false;
	}

	/**
	 * Save the current playlist if it is expandable
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is busy saving or expanding
		// already.
		if (playlistExpandable &&
				!Audio467709_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The cache sync reads activity fields from a background thread, so it is cancelled before
		// the services go away.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound and their flags reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unregistered here, registered again in onStart, so broadcasts received while stopped are
		// not applied to the controls.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so updateControls and setTrackTitle look them up again after
		// restart.
		titleView = null;
		seekBar = null;

		// Progress stops on stop; onCreate or onCreateOptionsMenu start it again if an expansion
		// is still running.
		hideRefreshAction();
	}

	/**
	 * Binds the player and cache services, registers the player, ringtone and playlist receivers,
	 * then updates the controls from whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type selected by the user
		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending prevents a second bind while the first connection is on its way.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			// Binding with START auto-creates the player service; onServiceConnected then syncs
			// the playlist.
			Intent intent = new Intent(
					"com.mivorio.dev180329.app893586.audio.action.START",
					null,
					this,
					AudioService.class);

			intent.putExtra(
					"com.mivorio.dev180329.app893586.extra.PLAYER_TYPE",
					0);

			bindService(
					intent,
					playerConnection,
					BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; cacheConnection then sets its cache files.
		if (!cacheBound)
		{
			// bindService's return value becomes the flag, so a failed bind is not unbound in
			// onStop.
			cacheBound = bindService(
					new Intent(this, AudioCacheService.class),
					cacheConnection,
					BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, which onStop
		// resets.
		if (audioReceiver == null)
		{
			// Init the filter for stuff we need to handle...
			IntentFilter audioFilter = new IntentFilter();

			audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
			// DEFAULT category is added to each filter; the broadcasts must match it to be
			// received.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Init the filter for stuff we need to handle...
			IntentFilter ringtoneFilter = new IntentFilter();

			ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Build a filter for what we can receive
			IntentFilter playlistFilter = new IntentFilter();

			playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Make sure it gets registered to receive broadcasts
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Adjust the controls based on playing or not
		updateControls();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override // MivorioActivity
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override // MivorioActivity
	protected void setContentView()
	{
		// Put the activity's layout onscreen
		setContentView(R.layout.audio_main);
	}

	@Override // MivorioActivity
	public String[] getParentClassNamesArray()
	{

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override // MivorioActivity
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override // MivorioActivity
	protected boolean isDetailActivity()
	{

		return false;
	}

	@Override // MivorioActivity
	protected boolean isParentReachable()
	{

		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Uses the toolbar swatch for the controls' background and tints the controls with the text
	 * color; a -1 swatch leaves the background unchanged.
	 */
	@Override // MivorioActivity
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// textColor -1 makes applyThemeColors resolve the color from the toolbar theme.
		applyThemeColors(textColor);
	}

	@Override // MivorioActivity
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stops any running track-info lookup, drops the service reference and stops the blinker
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		// Cleared here, after onStop has unbound; the connection callback only clears
		// serviceBound.
		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestSettingsPermission.
	 */
	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{

		switch (requestCode)
		{
			// When permission was granted and a request is pending, setting the sound continues
			// with the storage permission step; when not, the request is dropped.
			case 50:
				if (canWriteSettings())
				{
					// Both pending values must be set; either at -1 means no request to resume.
					if (pendingRequestCode != -1 &&
							pendingItemIndex != -1)
					{
						applySoundType(pendingRequestCode, pendingItemIndex);
					}
				} else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 come from applySoundType, and the track index comes from the pending
	 * field stored before the prompt; a denial or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty result, as when the prompt is interrupted, counts as not granted.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request since we've now handled it
		pendingRequestCode = -1;
		// Cleared for every request code, including those passed to the superclass.
		pendingItemIndex = -1;
	}

	@Override // MivorioActivity
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override // MivorioActivity
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
