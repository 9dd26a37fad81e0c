/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, plus per-track context actions for ringtones, sharing, track info and caching.
 * The list is built straight from resource arrays or, when expandable, requested from
 * Audio467704_PlaylistManager, which answers with local broadcasts while the list itself passes
 * through its static shared-playlist slot. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop saves, cancels, unbinds and unregisters in turn. Playback
 * state reaches the UI through AudioServiceReceiver broadcasts and a one-second progressUpdater,
 * and shuffle and repeat choices persist in shared preferences.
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

import com.mivorio.dev180329.app893586.AudioService.PlaybackState;
import com.mivorio.dev180329.app893586.Playlist.RepeatMode;
import com.mivorio.dev180329.app893586.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter rows report their position back into onItemClick and
 * onCreateContextMenu.
 */
public class Audio467704
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio467704_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	

	/**
	 * Group ids for the track context menu: onCreateContextMenu adds each entry with one of these
	 * as its group and the row position as its item id, and onContextItemSelected switches on the
	 * group and reads the position back through getItemId. The three ringtone cases then pass the
	 * literal request codes 1, 2 and 3, matching the switch in onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_RINGTONE = 1;
	private static final int SET_RINGTONE_NOTIFICATION = 2;
	private static final int SET_RINGTONE_ALARM = 3;
	private static final int SHARE_MENU = 4;
	private static final int GROUP_ID_INFO = 6;
	private static final int GROUP_ID_QUEUE_ACTION = 11;
	private static final int GROUP_ID_CACHE = 12;
	private static final int GROUP_ID_CANCEL_CACHE = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_RESUME = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET = 18;
	private static final int GROUP_ID_UNCACHE = 19;

	/**
	 * Request code and row position of a ringtone action that waits on the rationale dialog, the
	 * system permission prompt or the write-settings screen; -1 in either means nothing is
	 * pending. Each path that ends the flow, granted or not, sets both back to -1.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
	 * replaces the text of the one already showing instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Running cache reconciliation pass; a new one starts each time the cache service connects,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private int primaryColor = -0x20000001;
	private int accentColor = -0x20000001;
	/**
	 * serviceBound turns true in playbackConnection.onServiceConnected; bindPending is set just
	 * before bindService so onStart and playTrack do not issue a second bind while the first
	 * connection is still on its way. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Feature switches read both by onCreateContextMenu, which adds an entry only when allowed,
	 * and by onContextItemSelected, which checks again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private String statusText;
	private SeekBar seekBar;
	/**
	 * Flipped by each blinker tick; it starts false, so the first tick hides the current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so Runnables posted to it from the track info
	 * callbacks run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * refreshList or playbackConnection first sees both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean autoResume = true;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private int swatchColor;
	private AudioService audioService;
	private TrackInfoLoader trackInfoLoader;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by the metadata callbacks and fillTrackInfo, read
	 * by onPrepareDialog, and written to and read back from the instance state bundle so an open
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String shoutcastInfo;
	String trackDescription;
	/**
	 * True when the resource track list needs Audio467704_PlaylistManager to expand it; it decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem exists only after onCreateOptionsMenu, so showRefreshAction records a request in
	 * startProgressWhenReady when the menu is not there yet and onCreateOptionsMenu honours it;
	 * needRefresh decides whether the refresh entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel
	 * listeners clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
	 */
	int appNameId = -1;


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}
	

	/**
	 * True only when the service and the local list both exist and the service's list is the same
	 * playlist; the receivers and controls use it to ignore playback that belongs to another list.
	 */
	private boolean serviceHasThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	

	/**
	 * Attaches the adapter on the first call and swaps the list into it afterwards, scrolls to the
	 * saved row, then runs any pending auto-play. Auto-play starts only when the service is
	 * stopped or is paused on a different list, so a track already paused in this list is not
	 * restarted. Example: autoPlayTrack 3 with the service paused on this same list plays nothing,
	 * yet autoPlayTrack still drops to -1.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The first call attaches the adapter; onCreate has already given recyclerView its
		// LinearLayoutManager by then.
		if (recyclerView.getAdapter() == null)
		{
			// Create a new adapter for the playlist.
			// The playlist can still be null, this will be
			// dealt with by the adapter at draw-time.
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio467704)
				);
		}
		else
		{
				// Get the existing PlaylistAdapter and set the new Playlist to it.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			// Store the new playlist model in the adapter.
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}			

		// Scroll back to the saved list position.
		restoreScrollPosition();

		// Start a pending auto-play track if the service is idle.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
				{
					 playTrack(autoPlayTrack);
				}

				// Cleared whether or not playback started, so a later refresh does not retry an
				// old request.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				// Are we already playing this list?
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
				{
					 playTrack(0);
				}
			}
			else
			{
				return;
			}

			// Reached after either auto-play branch: once the list and the service have both been
			// seen, the pending flag is spent.
			autoPlayPending = false;
		}			

		return;
	}
	

	/**
	 * Background pass that reconciles the cache service's entries for this list with the files on
	 * disk and with what the service is playing, returning a Boolean that says whether any entry
	 * changed. The caller must set activity before execute, as cacheServiceConnection does;
	 * onPostExecute then redraws the rows on the UI thread.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		Audio467704 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		
		@Override
		protected Object doInBackground(Object[] pp)
		{
			boolean changed = false;

			// Read once into a local, so onStop setting cacheService to null while the loop runs
			// does not affect this pass.
			AudioCacheService cache = activity.cacheService;
			if (activity.playlist != null && cache != null)
			{
				// Both settings are read once for the whole pass. When caching is off, fileExists
				// is false for every entry, so each pinned item is unflagged and each downloaded
				// item drops to NONE.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, nowPlaying is AudioItem.empty(), and
					// the status update below also requires playingThis, so no row here is treated
					// as current.
					AudioItem nowPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listLength = activity.playlist.size();

					// The loop also stops as soon as onStop cancels the task.
					for (int pos = 0; pos < listLength && !isCancelled(); ++pos)
					{
						// Get this item.
						AudioItem item = activity.playlist.getItem(pos);
						if (item == null)
							continue;
						// Get the item's URI, which we use as it's primary key.
						String uri = item.uri;
						// The URI is the cache key for containsItem, getCacheItem and every status
						// update below.
						boolean nowPlayingItem = item.isSameAs(nowPlaying);

						if (cache.containsItem(uri))
						{
							// We have a cache entry for this item.
							// Get it and fix up the status if needed.
							CacheItem cacheItem = cache.getCacheItem(uri);

							// Check if this item is local.
							if (cacheItem.pinned)
							{	
								// A pinned entry whose file is gone loses its flag; a pinned entry
								// whose file is present is left as it is.
								boolean fileExists = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

								if (!fileExists)
								{
									// The local file has been deleted.
									// Switch to undownloaded.
									cache.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// DOWNLOADED entries are rechecked on disk: present files keep the
								// flag set, missing ones reset to NONE, and both count as a
								// change, so the list redraws after any pass that meets one.
								boolean fileExists = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

								if (fileExists)
								{
									// The cached file exists so make sure we're flagged as cached.
									cache.setItemFlag(uri, true);
								}
								else
								{
									// The cached file has been deleted.
									// Set the item to uncached.
									cache.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state comes from the cacheItem fetched before the updates above.
							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, queued entries start downloading, except
							// items that are not downloadable or are live streams.
							if (autoCache && state == CacheItem.CacheState.QUEUED)
							{
								// Cache this item if not local.
								if (item.isDownloadable() && ! item.type.isLiveStream())
								{
									cache.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING 
									|| state == CacheItem.CacheState.STREAMING)
							{
								// Current state indicates playing.
								if (!playingThis || !nowPlayingItem)
								{
									// Not actually playing.
									// Switch to stopped.
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									// A stale playing or streaming marker has just become STOPPED
									// because this row is not the service's current item in this
									// list.
									changed = true;
								}
							}
						}

						// The current item gets STREAMING, PLAYING or PAUSED from the service,
						// even when it had no cache entry yet; a stopped service leaves its status
						// as it is.
						if (playingThis && nowPlayingItem)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
								cache.setItemStatus(uri, newState);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
								cache.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else // service is null
				{
					// Without a playback service only the file checks run; queued downloads and
					// playing markers wait for a pass that has the service.
					int listLength = activity.playlist.size();

					for (int pos = 0; pos < listLength && !isCancelled(); ++pos)
					{
						// Get this item.
						AudioItem item = activity.playlist.getItem(pos);
						if (item == null)
							continue;
						// Get the item's URI, which we use as it's primary key.
						String uri = item.uri;

						if (cache.containsItem(uri))
						{
							// We have a cache entry for this item.
							// Get it and fix up the status if needed.
							CacheItem cacheItem = cache.getCacheItem(uri);

							// Check if this item is local.
							if (cacheItem.pinned)
							{	
								boolean fileExists = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

								if (fileExists)
								{
									continue;
								}

								// The local file has been deleted.
								// Switch to undownloaded.
								cache.setItemFlag(uri, false);
								changed = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = (cacheEnabled && activity.cachedFileExists(cacheItem.fileName));

								if (fileExists)
								{
									// The cached file exists so make sure we're flagged as cached.
									cache.setItemFlag(uri, true);
								}
								else
								{
									// The cached file has been deleted.
									// Set the item to uncached.
									cache.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
							else
							{
								continue;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}
		

		@Override
		protected void onPostExecute(Object o)
		{
			// doInBackground returns the boxed changed flag; a cancelled pass skips the redraw
			// even if entries changed.
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}; // CacheSyncTask


	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
		// checkPermissionAndSetSound uses the same mapping, and getRingtoneLabel throws for any
		// other type.
		switch (requestCode)
		{
			case 1:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Only one permission is requested, so grantResults[0] is its answer.
						setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					}

					break;
				}
			case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
				}
			case 3:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					}

					break;
				}
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}
		}

		// The pending pair is cleared after every result, granted, denied or handled by super.
		pendingRequest = -1;
		pendingPosition = -1;
		return;
	}
	

	/**
	 * Only a read-write MEDIA_MOUNTED state counts; a read-only mount returns false.
	 */
	private static boolean isStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	

	/**
	 * A missing TelephonyManager counts as telephony present, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone entry and the ringtone action.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tel == null) return true;
		int phoneType = tel.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}
	

	private void applyTheme(final int color)
	{
		// -1 means no color was given, so the primary color is the contrast of the toolbar
		// theme's color. With no toolbar theme, the previous primaryColor stays.
		if (color != -1)
		{
			primaryColor = color;
		}
		else
		{
			// Use the text color of the app's toolbar theme, if there is one.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textColor;
			}
		}

		// Accent starts equal to primary and becomes the toolbar theme's secondary color when a
		// toolbar theme exists, with primary passed as its fallback argument. Play, pause,
		// previous, next and the three text views take primary; the shuffle and repeat indicators
		// take accent, though updateModeIndicators recolours them by mode afterwards.
		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		return;
	}


	/**
	 * Finds the view on first use and caches it; if the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}


	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}


	/**
	 * Asks Audio467704_PlaylistManager to expand the resource track list. The intent carries only
	 * resource array ids, a file name and the save flag, so the template list built by the
	 * PlaylistExpander goes through setSharedPlaylist before startService, and the
	 * PLAYLIST_EXPANDED handler later reads the result back with getSharedPlaylist.
	 */
	private void expandPlaylist()
	{
		// Playlist needs expansion.
		Intent intent = new Intent(
			"com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), 
			Audio467704_PlaylistManager.class
		);

		// Configure the expander.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio467704/playlist_47";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle and repeat come from the saved preferences, so the expanded list starts in the
		// modes the user chose.
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio467704_PlaylistManager.setSharedPlaylist(pe.build());

		// Configure the intent.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467704_track_files);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467704_track_titles);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467704_track_descriptions);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467704_track_types);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467704_playlist.json");
		// Saving is requested here, and the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
		// makes no savePlaylist call of its own.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Launch the service.
		startService(intent);

		// Show the refresh progress.
		showRefreshAction();
	}


	/**
	 * Null or empty text shows nothing. The single Toast is made once with empty text and then
	 * given new text, so rapid taps update one toast.
	 */
	private void showToast(final String text)
	{
		if (text == null || text.length() <= 0)	return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}

		return;
	}


	/**
	 * Accepts only the RingtoneManager ringtone, notification and alarm types, and throws
	 * IllegalArgumentException otherwise.
	 */
	private String getRingtoneLabel(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					id = R.string.ringtone;
					break;
				}
			case RingtoneManager.TYPE_NOTIFICATION:
				{
					id = R.string.notification_sound;
					break;
				}
			case RingtoneManager.TYPE_ALARM:
				{
					id = R.string.alarm_sound;
					break;
				}
			default:
				{
					throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
				}
		}

		return getString(id);
	}


	/**
	 * A null URL is never new; any other URL is new unless it equals lastUrl, which only the
	 * stream info error callback and restored instance state set.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastUrl);
	}


	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the service
	 * maps the name to a path and the file system is checked.
	 */
	private boolean cachedFileExists(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && (
				new File(service.getItemPath(fileName))).exists();
	}


	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back or a touch outside goes to cancelListener instead. Both callers clear the pending
	 * request on negative and on cancel.
	 */
	private void showChoiceDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = 
			new AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create(); // create AlertDialog but don't show it
		dialog.show();
	}


	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live track and, for
	 * ringtones only, telephony, showing a long toast and stopping at the first failure.
	 * SetRingtoneService then receives the item, the playlist folder and the sound type; the
	 * activity listens for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsRingtone(final int position, int type)
	{
		if (!isStorageMounted())
		{
			// getRingtoneLabel throws for anything but the three RingtoneManager types; each
			// caller here passes one of them.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected track.
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		// Checking the index first means a position that no longer exists, for instance after the
		// list was replaced while the menu was open, ends in the error toast.
		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Check if it's a stream.
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed without telephony.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Fire up a service to create the copy and set the ringtone.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
		
		return;
	}


	/**
	 * Stores the pair before anything else because both the rationale dialog and the system prompt
	 * answer later, in onClick or onRequestPermissionsResult, which read pendingRequest and
	 * pendingPosition rather than these parameters.
	 */
	private void checkPermissionAndSetSound(final int requestCode, final int position)
	{
		pendingRequest = requestCode;
		pendingPosition = position;

    	// Check if we have permission to write files to the sd card.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When the permission is missing, the request code 1 to 3 goes to the system prompt and
		// comes back unchanged in onRequestPermissionsResult, which maps it to the same sound type
		// as the granted branch below.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// True after the user has denied once without asking not to be asked again, so the
			// explanation comes first and its OK button repeats the request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write to external storage
				// before requesting the permission again.
				showChoiceDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio467704.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
										break;
									}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									{
										pendingRequest = -1;
										pendingPosition = -1;
										break;
									}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							pendingRequest = -1;
							pendingPosition = -1;
						}
					}
					);
			}
			else
			{
				// Need to show request to user.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission is already granted, so the request runs now with the same code-to-type
			// mapping as onRequestPermissionsResult (3 becomes TYPE_ALARM). Any other code does
			// nothing but still clears the pending pair.
			switch (requestCode)
			{
				case 1:
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequest = -1;
			pendingPosition = -1;
		}
	}


	/**
	 * Before API 23 WRITE_SETTINGS is an ordinary permission and is taken as held; from API 23 on,
	 * Settings.System.canWrite reports whether the user has allowed it for this app.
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
	 * Stores the pair, then offers to open the system's manage-write-settings screen for this
	 * package. Its result returns to onActivityResult with request code 50, which rechecks the
	 * permission and continues with checkPermissionAndSetSound using the stored pair.
	 */
	private void requestSettingsPermission(final int requestCode, final int position)
	{
		pendingRequest = requestCode;
		pendingPosition = position;

		// The permission has not yet been granted, so display a prompt to the user.
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// Jump to the system settings activity so the user can grant the permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
								startActivityForResult(intent, 50);
								break;
							}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
								pendingRequest = -1;
								pendingPosition = -1;
								break;
							}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					pendingRequest = -1;
					pendingPosition = -1;
				}
			}
			);
	}


	/**
	 * The settings screen's result code is not used; the permission is read again instead.
	 * Example: the user allows writing for a notification sound on row 5 and presses back, so
	 * canWriteSettings is true and checkPermissionAndSetSound(2, 5) runs next. super still
	 * receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// If we got a status result indicating that the user has granted permission to write to the Settings,
		// write the setting if the pendingPosition is set.
		if(requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Either value can already be -1 if the dialog was dismissed, in which case
				// nothing more happens.
				if (pendingRequest != -1 && pendingPosition != -1)
				{
					checkPermissionAndSetSound(pendingRequest, pendingPosition);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


	/**
	 * Handles Audio467704_PlaylistManager broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt
	 * the list from the manager's shared slot, keep the current modes, update the service and
	 * redraw; PLAYLIST_NOT_LOADED starts an expansion; an ERROR carrying ERROR_EXPANDING stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Re-attach the PlaylistAdapter data set to the new playlist.
				boolean isPlaying = 
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the current shuffle and repeat modes.
				RepeatMode repeatMode = getRepeatMode();
				// isPlaying above is computed against the old list before it is replaced, and a
				// service with no list at all also counts. Both modes are read before the swap
				// too; saved preferences take precedence, so any modes stored with the loaded list
				// are overwritten.
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist.
				Playlist list = Audio467704_PlaylistManager.getSharedPlaylist();

				// A null shared list leaves the current list and the UI untouched.
				if (list != null)
				{
					// Store the loaded list in the activity.
					playlist = list;

					// Use existing shuffle and repeat modes.
					playlist.repeatMode = repeatMode;
					// syncServicePlaylist must run after playlist is replaced, since it matches
					// the service's list against activity.playlist.
					playlist.shuffleMode = shuffleMode;

					// Update the service with the new track info.
					syncServicePlaylist(Audio467704.this, playlist);

					refreshList();
					updateModeIndicators();

					// Save the updated playlist.
					savePlaylist();

					// syncServicePlaylist may already have handed the list over; when isPlaying,
					// the service gets it again with resumePosition zeroed, as every setPlaylist
					// call in this class does.
					if (isPlaying)
					{
						// Update the playlist model in the service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerUi();
		
					if (audioService != null && serviceHasThisPlaylist())
					{
						PlaybackState state = audioService.getState();

						// A service paused on this list restarts the blinking time display,
						// matching what playbackConnection does on connect.
						if (state == PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist not found, so expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Re-attach the PlaylistAdapter data set to the new playlist.
				boolean isPlaying = 
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the current shuffle and repeat modes.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// Get the expanded playlist.
				Playlist list = Audio467704_PlaylistManager.getSharedPlaylist();

				// Same steps as PLAYLIST_LOADED except the save and the player redraw, and the
				// spinner is hidden even when no list came back.
				if (list != null)
				{
					// Store the expanded list in the activity.
					playlist = list;

					// Use existing shuffle and repeat modes.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service with the new track info.
					syncServicePlaylist(Audio467704.this, playlist);

					refreshList();
					updateModeIndicators();

					if (isPlaying)
					{
						// Update the playlist model in the service.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Re-enable the refresh button.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
						case ERROR_EXPANDING :
						{
							hideRefreshAction();
							break;
						}
						default :
						{
							break;
						}
					}
				}
			}
		}

		/**
		 * Moves the service onto the newly loaded list while keeping its current track. If the
		 * service holds a different playlist, it returns without touching it; if the service holds
		 * no list, the new one is handed over directly. Otherwise the old list's current index is
		 * kept when its item still matches the service's current item, else the item is searched
		 * in the new list by equality, then by URI.
		 */
		private void syncServicePlaylist(Audio467704 activity, Playlist list)
		{
			if (activity.audioService != null && list != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();

				if (servicePlaylist != null)
				{
					Playlist.prepare();

					if (!servicePlaylist.isEqualTo(activity.playlist))
					{
						// If we are currently playing this list it needs to be
						// "expanded" and replaced with the newly loaded list.
						if (!servicePlaylist.isSamePlaylist(list))
						{
							return;
						}

						// Get the current track index.
						int index = servicePlaylist.getCurrentIndex();
						// Example: the old list is at index 4 and its item matches the service's
						// current item, so the new list is set to 4 too. With index -1 instead,
						// the search might find the item at 6, and the new list is set to 6; with
						// no match index stays -1 and is applied only if isValidIndex accepts it.
						boolean sameTrack = (index != -1);
						AudioItem nowPlaying = null;

						if (sameTrack)
						{
							// Get the current item.
							nowPlaying = servicePlaylist.getItem(index);
							// Compare to the service's now playing item.
							sameTrack = AudioItem.areSame(nowPlaying, activity.audioService.getCurrentItem());
						}

						if (!sameTrack)
						{
							// Get the now playing item from the service.
							AudioItem serviceNowPlaying = activity.audioService.getCurrentItem();

							if (serviceNowPlaying != null)
							{
								// Try by item.
								index = list.indexOf(serviceNowPlaying);

								if (index == -1)
								{
									// Try by URI.
									index = list.indexOfUri(serviceNowPlaying.uri);
								}
							}
							else
							{
								index = -1;
							}
						}

						if (list.isValidIndex(index))
						{
							// Set the expanded list's current index to this index.
							list.setCurrentIndex(index);
						}
					}

					// Set track playing status.
					list.playerState = activity.audioService.getState();
				}

				// Reached both when the service had no list and after the track match above, which
				// also copied the service's state onto the new list.
				activity.audioService.setPlaylist(list);
				activity.audioService.resumePosition = 0;
			}
		}


	}; // PlaylistManagerReceiver




	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}; // SetRingtoneReceiver


	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}; // AudioCacheServiceReceiver


	/**
	 * Expands the refresh action view as a progress indicator when the menu exists; otherwise
	 * startProgressWhenReady makes onCreateOptionsMenu do it once the item is found.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	

	/**
	 * Also clears the deferred request, so a menu created later does not show a finished refresh
	 * as running.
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
	 * On connect, selects the shared cache file, merges this screen's own cache file into it and
	 * starts a new CacheSyncTask; activity is set before execute because doInBackground reads
	 * every field through it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to the cache service, cast the IBinder and get the service instance
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio467704_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio467704.this;
			cacheSyncTask.execute();
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};


	private AudioCacheService cacheService;
	/**
	 * Each tick toggles the current time view, so a paused track's time blinks; startBlinking and
	 * stopBlinking drive it, and stopBlinking makes the view visible again wherever the cycle
	 * stopped. Ticks before the view has been found do nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);


	/**
	 * Applies playback broadcasts to the controls, but only while the service is playing this
	 * screen's list, so another list's playback never changes this screen. Every STATE_CHANGED
	 * ends by redrawing the rows.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!serviceHasThisPlaylist())
				return;

			if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
				intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state string.
				PlaybackState state = PlaybackState.valueOf(stateStr);

				switch (state)
				{
					// Preparing shows the pause button and a zeroed position before the track
					// starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the playlist UI.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// A custom title is blanked on stop, but the "no track" text is left in place.
					case Stopped:
					{
						resetSeekBar();

						// Update the playlist UI.
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						// updatePlayerUi reads duration and position again and schedules the
						// progress updater.
						updatePlayerUi();

						// Update the playlist UI.
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Update the playlist UI.
						updatePlayPauseButtons(false);
						// Paused shows the play button and blinks the time until another state
						// stops it.
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				} // switch state

				// Refresh list in any case.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
			{
				// Move the current position indicator.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Display the current track status in the UI.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the "no track" string. Non-empty text arriving while the
				// service is stopped becomes blank when the title already shows custom text, the
				// same rule as the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					final String noTrackText = getString(R.string.no_track);
					nowPlayingText = noTrackText;
				}
				else
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						// Show a blank if the text indicates "no list" and
						// we have an existing list.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
			{
				// An error replaces the title only when a message came with it.
				String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	};
	

	/**
	 * Returns null only when getPrefs returns null; otherwise the saved name or SEQUENTIAL. A
	 * saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode loadSavedShuffle()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}

		return shuffleMode;
	}
	

	private RepeatMode loadSavedRepeat()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}

		return repeatMode;
	}
	

	/**
	 * The saved preference wins; the playlist, the service and SEQUENTIAL are consulted only when
	 * loadSavedShuffle returns null. Example: with nothing saved yet, the preference default gives
	 * SEQUENTIAL even if the playlist itself is shuffled.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadSavedShuffle();

		if (shuffleMode == null)
		{
			// Use existing playlist mode, if present.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	

	/**
	 * Same order as getShuffleMode, with OFF as both the preference default and the last fallback.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadSavedRepeat();

		if (repeatMode == null)
		{
			// Use existing playlist mode, if present.
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * One private preferences file for the two modes, separate from the activity's own file that
	 * saveScrollPosition reaches through getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Moves the list cursor first, then reads the item back through the adapter, which refreshList
	 * gave the same list. With no item or no service it returns, leaving the cursor moved.
	 * Otherwise the service gets the list with auto-resume off and a play intent carrying
	 * TRACK_INDEX, and a bind starts when none exists yet.
	 */
	private void playTrack(final int trackIndex)
	{
		// Get the track to start playing.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the playlist direct from the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item == null)
		{
			return;
		}
	
		if (audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoResume(false);
									
		// Start the service.
		Intent startIntent = 
			new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
		startService(startIntent);

		// Dropping the cached view makes setTrackTitle look it up again and makes updatePlayerUi
		// write the now-playing text, since its null check forces that.
		trackTitleView = null;

		if (!serviceBound)
		{
			// bindPending stops onStart from binding a second time before onServiceConnected sets
			// serviceBound.
			bindPending = true;
				
			// Bind to the service.
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlayerUi();
		}
	}
	

	@Override
	public void onItemClick(final int position)
	{
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0)
			return;

		playTrack(position);

		String s = getEventName();
		String activityTitle = getActivityTitleForAnalytics();

		return;
	}


	private static String getEventName()
	{
		// Always gives "audio_event".
		String schemaName = "Audio".toLowerCase();
		return schemaName + "_event";
	}


	/**
	 * Adds entries only for a valid row, each with the row position as its item id. The header
	 * uses the track title, together with the track info entry, or a generic title when the item
	 * is null; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
			// Get the selected track off the adapter.
			Playlist list = playlist;

			if (list != null && list.isValidIndex(position))
			{
				AudioItem item = list.getItem(position);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony())
				{
					menu.add(SET_RINGTONE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed)
				{
					menu.add(SET_RINGTONE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed)
				{
					menu.add(SET_RINGTONE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
				}
			}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row position set in onCreateContextMenu; -1 is left to super.
		final int position = menuItem.getItemId();

		if (position == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case GROUP_ID_INFO:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						// pendingItem is read by onPrepareDialog for the wait dialog, which then
						// starts the metadata task; showDialog runs onCreateDialog only on first
						// use but onPrepareDialog every time.
						pendingItem = item;

						// Show a dialog indicating the wait time while the track info loads.
						showDialog(TRACK_INFO_DIALOG_WAIT);
					}
				}

				break;
			}
			case SET_RINGTONE_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// Write-settings permission comes first, then storage; the request code 1, 2
					// or 3 rides through both steps and picks the sound type at the end.
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(1, position);
					}
					else
					{
						requestSettingsPermission(1, position);
					}
				}

				break;
			}
			case SET_RINGTONE_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					// Check if we have permission to set the ringtone.
					// In Marshmallow and above, the WRITE_SETTINGS
					// permission must be explicitly granted for some builds.
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(2, position);
					}
					else
					{
						requestSettingsPermission(2, position);
					}
				}

				break;
			}
			case SET_RINGTONE_ALARM:
			{
				if (alarmAllowed)
				{
					// Check if we have permission to set the ringtone.
					// In Marshmallow and above, the WRITE_SETTINGS
					// permission must be explicitly granted for some builds.
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(3, position);
					}
					else
					{
						requestSettingsPermission(3, position);
					}
				}

				break;
			}
			case SHARE_MENU:
			{
			
				if (shareAllowed)
				{
					Intent intent = null;

					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(position);

						if (item != null)
						{
							// buildShareText wraps even an empty item text in the listening_to
							// string.
							String message = buildShareText(item);

							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Start the selected Intent.
					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
			case GROUP_ID_PLAY:
			case GROUP_ID_RESUME:
			{
				// Play the selected track.
				playTrack(position);
	
				String s = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
		
				break;
			}
			case GROUP_ID_PAUSE:
			{
				// Pause, stop and the playing branch of reset act only when the service plays this
				// list and the selected row is its current track; otherwise pause and stop do
				// nothing.
				if (audioService != null && playlist != null)
				{
					// Make sure we are playing the selected list.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Start the service.
						Intent startIntent = 
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}

				break;
			}
			case GROUP_ID_STOP:
			{
				if (audioService != null && playlist != null)
				{
					// Make sure we are playing the selected list.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Stop player.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Start the service.
						Intent startIntent = 
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}

				break;
			}
			// Reset seeks to 0 and clears the stored progress for the row's URI in the cache
			// service, then redraws. When the row is not the current track of this list, only the
			// stored progress is cleared, and only while the cache service is bound.
			case GROUP_ID_RESET:
			{
				if (audioService != null && playlist != null)
				{
					// Make sure we are playing the selected list.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Reset current player position to 0.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						boolean progressReset = true;

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
						}

						if (progressReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					else if (cacheService != null)
					{
						// Not actually playing this list, but we reset the cached position.
						cacheService.setProgress2(playlist.getUri(position), 0);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			// Downloadable non-live items are downloaded directly when the cache service is bound,
			// or by starting it with a DOWNLOAD intent with AUTOPLAY false.
			case GROUP_ID_CACHE :
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Check if streaming status.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.downloadFile(item.uri);
						}	
					}
				}

				break;
			}
			case GROUP_ID_CANCEL_CACHE :
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}

				break;
			}
			// Queues a download that starts playback when done. The play intent names this row,
			// the list id and the manager prefix, and carries a second PendingIntent that reloads
			// the saved playlist file; both PendingIntents take fresh codes from
			// RequestCodes.next(), so neither replaces another one made for the same service.
			case GROUP_ID_QUEUE_ACTION:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Check if streaming status.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int code = RequestCodes.next();
						Playlist list = playlist;
						String title = item.title;
						// Get a ready-to-go intent that starts playback of the selected track.
						Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
						// Set the playlist Id so we can check to see if it's actually playing.
						if (list != null)
						{
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467704_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
						}
						// Get the intent that loads the playlist.
						Intent loadIntent = Audio467704_PlaylistManager.createLoadIntent(this, "Audio467704_playlist.json");
						// Wrap it in a pending intent to reload the playlist.
						PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						// Add this intent to the play intent so the playlist can be
						// reloaded before playback starts.
						playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						// Get a pending intent that starts playback.
						PendingIntent pendingIntent;
						pendingIntent = PendingIntent.getService(this, code, playIntent, 0);

						if (pendingIntent != null)
						{
							// First queue the track for download.
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true, pendingIntent);
							}
							else
							{
								// When the cache service is not bound, it is started with the same
								// URI and pending intent as extras and AUTOPLAY true.
								Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							String s = getEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			// Deletes the cached copy, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case GROUP_ID_UNCACHE :
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteCached(item.uri);
						}
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}


	/**
	 * Builds "title (album, artist, year)" with missing parts and empty brackets dropped, adds the
	 * URI for remote items, and wraps the result in the listening_to string. Examples: "Song" with
	 * album "A" and year "1999" gives "Song (A, 1999)"; artist "X" alone gives "Song (X)"; no
	 * details leaves "Song". A title-less item shares just its URI, and a null item gives an empty
	 * text.
	 */
	private String buildShareText(AudioItem item)
	{
		String itemText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				// Build a better string than a cryptic URL :)
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					// Display the title, artist, album and year.
					String s = title + " (";

					if (hasAlbum)
					{
						s += album;

						if (hasArtist)
						{
							s += ", " + artist;
						}

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							s += artist;
							if (hasYear)
							{
								s += ", " + year;
							}
						}
						else if (hasYear)
						{
							s += year;
						}
					}

					s += ")";

					title = s;
				}

				// Remote items add their URI after a space; local files share the title only.
				if (item.isRemote())
				{
					if (title.length() > 0)
						itemText = title + " ";

					itemText += item.uri;
				}
				else
				{
					itemText = title;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					itemText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Share becomes an always-shown action when shareMenuVisible, otherwise it is removed. The
	 * refresh entry stays only when needRefresh, and a refresh requested before the menu existed
	 * starts here now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set the menu icon.
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Checks the submenu item that matches the current modes; any shuffle mode other than
	 * SEQUENTIAL checks the on item, and OFF keeps the default repeat_mode_off id.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem groupMenu = menu.findItem(R.id.shuffle_mode);

		if (groupMenu != null)
		{
			SubMenu subMenu = groupMenu.getSubMenu();

			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		groupMenu = menu.findItem(R.id.repeat_mode);

		if (groupMenu != null)
		{
			SubMenu subMenu = groupMenu.getSubMenu();

			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						menuId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						menuId = R.id.repeat_mode_single;
						break;
					}
				}

				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Stream URL whose info request failed with code -1 or -3; isNewUrl skips that stream's
	 * request while it stays here, and it is kept in the instance state.
	 */
	volatile String lastUrl;
	/**
	 * Track waiting for its info dialog; set by the context menu, consumed in onPrepareDialog and
	 * kept in the instance state.
	 */
	AudioItem pendingItem;
	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_DIALOG_WAIT = 3;
	/**
	 * Metadata task in flight; cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	MetadataTask infoTask;


	/**
	 * Builds the controls, wires them, sets up the list, restores saved state, then decides where
	 * the playlist comes from. When the manager is idle, an expandable list is requested from its
	 * saved file and any other is built from resources at once; when the manager is busy, its
	 * broadcast will deliver the list and the spinner shows if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio467704_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);

			// If inflation gives no view, the stub is hidden.
			View stubView = stub.inflate();

			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler); 
		// Several methods call recyclerView.getAdapter() without a null check, so the view has to
		// be found here before refreshList or any receiver runs.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this); 
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean expandedShowingTrackInfo = false;

		// Restore state vars.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means the wait dialog was open, which forces a fresh playlist
			// load below.
			expandedShowingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Shows the saved title at once instead of waiting for the service.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an intent.
		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio467704_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio467704_track_types, R.array.Audio467704_track_files);

			if (playlistExpandable)
			{
				// Do we have a cached version of the playlist?
				boolean reload = autoPlayPending || expandedShowingTrackInfo || showingTrackInfo;
				// needRefresh keeps the refresh entry in the menu. Example: reload true passes a
				// maximum age of 0 and forces a fresh load; otherwise a saved file up to 86400000
				// ms (24 hours) old is accepted.
				needRefresh = true;
				// Force a reload while track info is being shown.
				loadPlaylist(reload ? 0 : 86400000L);
			}
			else
			{
				// Load the playlist direct from resources.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio467704/playlist_47";
				Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio467704_track_files, R.array.Audio467704_track_titles, R.array.Audio467704_track_descriptions, R.array.Audio467704_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// Built synchronously, so refreshList can attach it at once; auto-play there waits
				// until the service is bound.
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// See if it is expandable and configure UI.
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; a recreated activity keeps the restored
				// values.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio467704_track_types, R.array.Audio467704_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio467704_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume control streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store the current screen rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 uses the toolbar theme colors until onToolbarSwatchReady passes the real foreground
		// color.
		applyTheme(-1);
	}


	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. Cancelling the wait dialog cancels the task
	 * and removes the dialog, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case TRACK_INFO_DIALOG_WAIT:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// The cancel does its work only while a task is running; otherwise the
						// dialog just closes.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_DIALOG_WAIT);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}


	/**
	 * For the info dialog, fills the title and shows each optional section (artist, album, year,
	 * server info, description) with its heading and divider only when its text is non-empty. For
	 * the wait dialog, starts the lookup for pendingItem, or removes the dialog when there is
	 * none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (shoutcastInfo != null && shoutcastInfo.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(shoutcastInfo);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after layout, when the description's
							// height is known; trackInfoScrollY comes from the saved state or is 0
							// for a new dialog.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == TRACK_INFO_DIALOG_WAIT)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams query their server through StreamInfoTask unless the URL is
				// lastUrl, in which case the dialog shows only the item's own title and
				// description.
				if (item.type.isLiveStream())
				{
					// Streams get their info from the server.
					if (isNewUrl(item.uri))
					{
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener2()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showStreamTrackInfo(item, info);
							}

							// A status page that could not be read (-1) or understood (-3)
							// becomes lastUrl, so isNewUrl skips that stream next time.
							@Override
							public void onError(String html, int code)
							{
								if (code == -1 || code == -3)
									lastUrl = html;
							}
						});
						infoTask = task;
						// The task is kept in infoTask so the wait dialog's cancel and onDestroy
						// can stop it.
						task.execute(new String[] {item.uri});
						return;
					}

					showStreamTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A file without tags (null) gives empty fields.
						final String title = info != null ? info.title : "";
						final String album = info != null ? info.album : "";
						final String artist = info != null ? info.artist : "";
						final String year = info != null ? info.year : "";
						infoTask = null;
						pendingItem = null;

						// Dialog changes are posted to handler, which was created on the
						// activity's thread.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_DIALOG_WAIT);
									// Uses the tag title, or the item's title when that is empty;
									// the server info stays blank, so that section is hidden.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									shoutcastInfo = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses "a.mp3" as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset is missing or stored
						// compressed.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// On failure the dialog shows the item's own title and description
						// instead.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Show the basic info of the item instead.
									removeDialog(TRACK_INFO_DIALOG_WAIT);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				FileInfoTask task = new FileInfoTask(listener);
				infoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// With no pending item the wait dialog is simply removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_DIALOG_WAIT);
					}
				});
			}
		}
	}


	/**
	 * Clears the task state at once, then on the handler's thread swaps the wait dialog for the
	 * info dialog filled from info.
	 */
	void showStreamTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_DIALOG_WAIT);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}


	/**
	 * With real stream info, the title becomes the item title, a blank line and the current song,
	 * and the server text lists status, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Example: item "Radio X" and song "Tune" give "Radio X", an empty line, then
	 * "Tune"; an empty song title leaves just "Radio X". Artist, album and year are blanked either
	 * way.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String serverText;

		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// Any non-zero status reads as online.
			serverText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			serverText = "";
		}

		shoutcastInfo = serverText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}


	/**
	 * maxAge is the oldest saved list, in milliseconds, the manager may use. The receiver adopts
	 * the list on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Ask the playlist service to load the list.
		Intent intent = new Intent(
			"com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.LOAD",
			null,
			this, 
			Audio467704_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467704_playlist.json");
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * The current list goes into the manager's shared slot before the SAVE intent starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		// Ask the playlist service to save the list.
		Intent intent = new Intent(
			"com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.SAVE",
			null,
			this, 
			Audio467704_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467704_playlist.json");
		Audio467704_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Binds the playback service unless bound or already binding, binds the cache service, and
	 * registers the three receivers; they are created only when null, and onStop nulls them, so
	 * each start registers them once. updatePlayerUi shows the no-track state until the service
	 * connects and calls it again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; cacheServiceConnection then sets its cache files.
		if (!cacheBound)
		{
			// cacheBound takes bindService's result, so a bind that failed is not unbound in
			// onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receivers.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}


	/**
	 * For an expandable list, the manager's stored status picks the next step: EXPANDED starts a
	 * new expansion, SAVED reloads the saved file if it is at most 86400000 ms old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Check if we still need to download the playlist.
			PlaylistStatus status = Audio467704_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// Playlist is expanded.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Playlist is saved to internal storage.
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	/**
	 * Saves the top row, player state and current track so refreshList can scroll back, and clears
	 * retainingConfig.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}	


	/**
	 * Saves an expandable list, cancels the sync pass, unbinds both services, unregisters the
	 * receivers and drops view references. audioService stays set until onDestroy, but
	 * serviceBound false makes the next onStart bind again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio467704_PlaylistManager.isSavingOrExpanding(this))
		{
			// Only expandable lists are saved, and never while the manager is already saving or
			// expanding.
			savePlaylist();
		}

		// The sync task holds its own cacheService reference, so cancelling it here stops its loop
		// before cacheService is nulled below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Deregister the receivers.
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

		// Wipe the UI refs.
		trackTitleView = null;
		seekBar = null;

		// Turn off the refresh icon.
		hideRefreshAction();
	}


	/**
	 * Cancels any metadata lookup and stops the blinker before the activity goes away.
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
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Stores the first fully visible row, 0 when none is fully visible or the list is empty, plus
	 * the list's player state and current track, in the activity's own preferences; commit writes
	 * synchronously.
	 */
	private void saveScrollPosition()
	{
		int listIndex = 0;

		// Get the list visible position.
		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}


	/**
	 * Reads the row saved by saveScrollPosition, defaulting to 0, and scrolls there.
	 */
	private void restoreScrollPosition()
	{
		// Get the visible position.
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	/**
	 * Pause shows only when active is true and the service plays this list; otherwise play shows,
	 * so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean active)
	{
		final boolean isPlaying = active && serviceHasThisPlaylist();

		// Manage the Play / Pause button.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Rebuilds the controls from the service. Without a service on this list, everything resets to
	 * zero and "no track". Otherwise the seek bar range is the duration, the title is refreshed
	 * unless it holds custom text, position and total time are shown, and a progressUpdater run is
	 * scheduled 1000 ms ahead while playing.
	 */
	private void updatePlayerUi()
	{
		// Looked up on each call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !serviceHasThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			// Update the list as well.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}
		
		seekBar.setEnabled(true);
		
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());
			
			// Preserve the current track status if it is custom.
			// In order to do this, we will make sure that the
			// TextView for it exists and has a value, and is not
			// the default "no track" value.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			// A position or duration of -1 shows "0:00".
			int current = audioService.getPosition();
			if (current != -1)
			{
				seekBar.setProgress(current);
				setCurrentTimeText(TimeFormatter.format(current));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			int length = audioService.getDuration();
			if (length != -1)
			{
				setTotalTimeText(TimeFormatter.format(length));
			}
			else
			{
				setTotalTimeText("0:00");
			}
			
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000); 
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		
		// A user drag seeks only when the service plays this list, but the time label follows the
		// thumb either way.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (serviceHasThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
		);
		
		updatePlayPauseButtons(audioService.isPlaying());
	}


	/**
	 * Zeroes the bar and the time label; the Stopped state uses it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}


	/**
	 * Saves the info dialog contents and flags. The scroll offset is read from the live view and
	 * written only while the dialog shows; otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", shoutcastInfo);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}


	/**
	 * retainingConfig is set here and cleared by the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This is called before the activity is destroyed by a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The shuffle cases leave returnValue false, so super.onOptionsItemSelected also sees them;
	 * repeat changes need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					returnValue = true;
				}
				
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				returnValue = true;
				break;
			}
			// Saving the scroll row first lets refreshList restore it after the list comes back
			// from expansion.
			case R.id.refresh:
			{
				// Save the current scroll position.
				saveScrollPosition();
				// Expand the playlist again.
				expandPlaylist();	
				String s = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				returnValue = true;
				break;
			}
			// While the service has a track, shares the now-playing text plus the URI of a remote
			// item; otherwise shares the list's current item through buildShareText. When nothing
			// is found, the app name goes into the listening_to string.
			case R.id.share:
			{
				String shareText = "";

				// Check if we're currently playing.
				if (audioService != null && audioService.hasTrack())
				{
					// Get the title and URL of the current track.
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						// Get the title and URL of the currently selected track.
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildShareText(currentItem);
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				// Start a chooser.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				returnValue = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Start the service.
					Intent startIntent = 
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}

				returnValue = true;
				break;
			}
		}

		return (returnValue || super.onOptionsItemSelected(item));
	}
	

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * A swatch of -1 leaves the control panel background as it was; the foreground color goes to
	 * applyTheme, where -1 means the toolbar theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout audioPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (audioPanel != null)
			{
				audioPanel.setBackgroundColor(this.swatchColor);
			}
		}

		applyTheme(foregroundColor);

		return;
	}


	/**
	 * Called when the user clicks any of the control buttons.
	 */
	@Override
	public void onClick(View source)
	{
		if (source == null)
			return;
		
		int id = source.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Start the service.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent startIntent = 
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play gives the service this list and starts at its current index, or at 0 when
				// there is no list.
				startIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",  playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				String s = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Start the service.
				Intent startIntent = 
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// Start the service.
				Intent startIntent = 
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only while it plays this list; otherwise
			// they move the list cursor and redraw the rows, and with no list they show a toast.
			if (serviceHasThisPlaylist())
			{
				Intent startIntent = 
					new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				// If we are stopped,
				// Just update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Audio467704.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next)
		{
			if (serviceHasThisPlaylist())
			{
				// Start the service.
				Intent startIntent = 
					new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				// If we are stopped,
				// Just update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle the current shuffle state.
			ShuffleMode shuffleMode = getShuffleMode();

			// Shuffle toggles between two modes, each change with a toast.
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Toggle the current repeat state.
			RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
			switch (mode)
			{
				case OFF :
					{
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
				case ONE_TRACK :
					{
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
				case ALL_TRACKS :
					{
						mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
			}
		}

		return;
	}
	
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}


	/**
	 * The view is made visible again because the blinker can stop on a hidden tick.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * statusText records the title even when the view is missing; the Stopped handler and
	 * updatePlayerUi compare it with "no track" to tell custom text apart, and it is kept across
	 * recreation.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	

	/**
	 * Runs from the seek bar's message queue and posts itself again after 1000 ms only while the
	 * service is playing, so the chain ends at the first tick after pause or stop. A null seek
	 * bar, as after onStop, also ends it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int current;
				
				if (seekBar != null)
				{
					current = audioService.getPosition();
					
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * On connect, records the service, redraws the controls, resumes blinking for a paused track,
	 * then reconciles lists: an empty service takes this list, a service on the same playlist
	 * gives its object to this activity and the adapter, and a service on another list is left
	 * alone. Pending auto-play runs next, then the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get a reference to the service.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();

			// Store the connection state.
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && serviceHasThisPlaylist())
			{
				PlaybackState status = audioService.getState();

				if (status == PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				// See if the service has a playlist loaded.
				Playlist list = audioService.getPlaylist();

				if (list == null || list.size() == 0)
				{
					// If the service has no playlist or the playlist is empty,
					// assign our playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(list))
				{
					// Save the playlist reference.
					playlist = list;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					// Update the playlist model in the adapter.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(list);
					}
				}

				// Unlike refreshList, playback starts here without checking whether the service is
				// busy.
				if (autoPlayTrack >= 0)
				{
					// Start playing.
					playTrack(autoPlayTrack);

					// Clear the autoplay value.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}


		// Only serviceBound changes; audioService keeps the last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clear the reference to the service.
			serviceBound = false;
		}

	}; // playbackConnection


	/**
	 * The indicators follow getShuffleMode and getRepeatMode, so the saved preferences drive them.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE in the primary color, so
	 * the active mode stands out.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * OFF uses the plain icon in the accent color; ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS keeps the plain icon, both ending in the primary color.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Sets the mode on this list and on the service's list, shuffling each when turning shuffle
	 * on. The service's list is shuffled only when playlist is null or hasSameOrder reports a
	 * different order. The mode is saved under PLAYLIST_MODE, and a toast shows only when message
	 * is non-empty, so the menu choices, which pass null, stay silent.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist list = (audioService != null) ? audioService.getPlaylist() : null;

		if (list != null)
		{
			list.shuffleMode = mode;

			// Reshuffle the service's list unless it already shares our order.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !list.hasSameOrder(playlist) : true))
			{
				list.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save the shuffle mode.
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	

	/**
	 * Applies the mode to the service and this list, updates the indicator, saves it under
	 * REPEAT_MODE and shows a toast when message is non-empty; menu choices pass null and stay
	 * silent.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		// Save the repeat mode.
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

}
