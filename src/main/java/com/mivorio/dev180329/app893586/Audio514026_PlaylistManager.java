/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent dispatches load, expand
 * and save requests one at a time, records each step's status in private shared preferences so
 * other components can poll it through the static helpers, and reports outcomes with local
 * broadcasts. The playlist lives in a static field shared with callers, and a successful load or
 * expansion replaces it before its broadcast goes out. Expanding works on that field, so a
 * playlist must already be loaded or set, otherwise it reports an error. Cancel requests are
 * caught in onStartCommand and mark the active loader and expander, which the worker checks after
 * each step.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts. The current status is also kept in shared preferences.
 */
public class Audio514026_PlaylistManager extends IntentService
{
	// intent strings:
	private final static String INTENTPFX = "com.mivorio.dev180329.app893586.Audio514026.PlaylistManager.";
	// prefix of the extras
	private final static String EXTRAPFX = "com.mivorio.dev180329.app893586.PlaylistManager.";
	// shared preferences holding the status
	private final static String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio514026.PlaylistManager";
	// broadcasts
	// -loaded
	private final static String PLAYLIST_LOADED_ACTION = INTENTPFX + "broadcast.PLAYLIST_LOADED";
	/**
	 * These strings equal FILENAME_EXTRA and ID_EXTRA, so receivers can read the loaded broadcast
	 * with the same keys as the requests and error broadcasts.
	 */
	private final static String PLAYLIST_LOADED_FILENAME_EXTRA = EXTRAPFX + "extra.FILENAME";
	private final static String PLAYLIST_LOADED_PLAYLIST_ID_EXTRA = EXTRAPFX + "extra.PLAYLIST_ID";
	// -saved
	private final static String PLAYLIST_SAVED_ACTION = INTENTPFX + "broadcast.PLAYLIST_SAVED";
	// -expanded
	// actual playlist will be obtained via getCurrentPlaylist, below.
	private final static String PLAYLIST_EXPANDED_ACTION = INTENTPFX + "broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_EXPANDED_PLAYLIST_ID_EXTRA = EXTRAPFX + "extra.PLAYLIST_ID";
	// -loading finished without a playlist
	private final static String PLAYLIST_NOT_LOADED_ACTION = INTENTPFX + "broadcast.PLAYLIST_NOT_LOADED";
	// -error. the status extra tells which error; also sent on cancel
	private final static String ERROR_ACTION = INTENTPFX + "broadcast.ERROR";

	// actions:
	// -load playlist from a file
	private final static String LOAD_PLAYLIST_ACTION = INTENTPFX + "action.LOAD";
	/**
	 * Used when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private final static long LOAD_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	// -expand the current playlist using string array resources
	private final static String EXPAND_PLAYLIST_ACTION = INTENTPFX + "action.EXPAND";
	// -save to a file
	private final static String SAVE_PLAYLIST_ACTION = INTENTPFX + "action.SAVE";
	// -cancel the current load
	private final static String CANCEL_PLAYLIST_ACTION = INTENTPFX + "action.CANCEL";

	// extras:
	private final static String FILENAME_EXTRA = EXTRAPFX + "extra.FILENAME";
	/**
	 * Error broadcasts carry the playlist id under this key and a file name under FILENAME_EXTRA.
	 */
	private final static String ID_EXTRA = EXTRAPFX + "extra.PLAYLIST_ID";
	private final static String LOAD_MAX_AGE_MILLISECS_EXTRA = EXTRAPFX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Read with default false; saving is skipped when the filename extra is an empty string.
	 */
	private final static String SAVE_AFTER_EXPANDING_PLAYLIST_EXTRA = EXTRAPFX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Ids of string array resources handed together to the expander; a missing extra reads as 0.
	 */
	private final static String FILES_RES_ID_EXTRA = EXTRAPFX + "extra.FILES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA = EXTRAPFX + "extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA = EXTRAPFX + "extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA = EXTRAPFX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Holds PlaylistStatus.name() of the in-memory status at the time of the broadcast.
	 */
	private final static String STATUS_EXTRA = EXTRAPFX + "extra.STATUS";

	// the playlist:
	private static Playlist currentPlaylist;

	public static String getIntentPrefix()
	{
		return INTENTPFX;
	}

	/**
	 * Static, so the playlist outlives each intent and is visible to other components in the same
	 * process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reports the last step the worker recorded, even from
	 * another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private final static String LISTMGR_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read fields the
	 * worker thread writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the load and expand paths check it after their work.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains(LISTMGR_STATUS)))
		{
			String name = sp.getString(LISTMGR_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public Audio514026_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio514026_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled, except during a save, because
		// savePlaylist puts its save loader in the same field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Builds a load request that skips the age check; an intent without this extra gets the
	 * 24-hour limit instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent result = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio514026_PlaylistManager.class);
		result.putExtra(FILENAME_EXTRA, playlistFilename);
		// 0: accept a playlist of any age
		result.putExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, 0L);
		return result;
	}

	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(LISTMGR_STATUS, status);
	}

	private void putStatus(String name, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The message goes under FILENAME_EXTRA, and the status extra is whatever status is current,
	 * so callers set the error status before calling.
	 */
	private void sendErrorBroadcast(String message, String plid)
	{
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (message != null)
		{
			i.putExtra(FILENAME_EXTRA, message);
		}
		if (plid != null)
		{
			i.putExtra(ID_EXTRA, plid);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void sendSavedBroadcast(String plfile)
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, plfile);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Null playlist or a null or empty name gives ERROR_SAVING at once; otherwise status runs
	 * SAVING then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String plfile)
	{
		if ((pl == null) || (plfile == null) || ("".equals(plfile)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(plfile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null)
		{
			try
			{
				loader.save(this, plfile);

				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(plfile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(plfile, null);
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader ends cancelled or
	 * failed; the status records which, except cancelled or failed, which leave it unchanged.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge)
	{
		Playlist result = null;
		//This loads a playlist, though it is not expanded.
		//May return null.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			long now;
			try
			{
				// Taken before opening, so the age counts from the start of the request.
				now = System.currentTimeMillis();
				loader.open(this, playlistFile);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					long age = now - loader.timestamp;
					// maxAge 0 or less skips the check. With maxAge 86,400,000 and a timestamp
					// 90,000,000 ms old, age exceeds maxAge and the result is STALE; a timestamp
					// in the future gives a negative age and is also stale.
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge)))
					{
						// FRESH is set only after read returns; an IOException from read leaves it
						// unset and leads to ERROR_LOADING.
						result = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						// pass the loaded playlist on to AudioService
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (LOAD_PLAYLIST_ACTION.equals(action))
		{
			// Set first so isLoadingOrExpanding is true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A missing extra gives the 24-hour default; createLoadIntent passes 0 to accept any
			// age.
			long maxAge = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, LOAD_PLAYLIST_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(intent.getStringExtra(FILENAME_EXTRA), null);
				return;
			}

			// The cancel check runs after the load because a cancel can arrive from the main
			// thread while it is in progress.
			Playlist loaded = loadPlaylist(filename, maxAge);
			// report a cancelled load instead of its result
			if (cancelled || ((loader != null) && loader.isCancelled() || ((expander != null) && expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (loaded != null)
			{
				if (loaded != null)
				{
					Intent i = new Intent();
					i.setAction(PLAYLIST_LOADED_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = loaded;
					i.putExtra(PLAYLIST_LOADED_FILENAME_EXTRA, filename);
					i.putExtra(PLAYLIST_LOADED_PLAYLIST_ID_EXTRA, loaded.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else
			{
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED_ACTION);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
				// the loader ended cancelled or failed without throwing.
				i.putExtra(STATUS_EXTRA, status.name());
				i.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if (EXPAND_PLAYLIST_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = currentPlaylist;
			if (pl == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = pl.id;
			// Missing ids stay 0, and getStringArray throws Resources.NotFoundException for an id
			// that does not exist.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A null filename passes this test and reaches savePlaylist, which reports
			// ERROR_SAVING.
			boolean save = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PLAYLIST_EXTRA, false);

			Playlist expanded = null;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, pl.id);
			}
			else if (pl != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (expander != null)
					{
						// The four arrays are passed to expand together, in this order.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// copy the playlist's fields to the expander
						expander.description = pl.description;
						expander.author = pl.author;
						expander.imageUrl = pl.imageUrl;

						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel wins over a built result, so no expanded broadcast is sent.
			if ((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			else if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(pl);

				if (expanded != null)
				{
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers read the expanded playlist.
					currentPlaylist = expanded;
					i.putExtra(PLAYLIST_EXPANDED_PLAYLIST_ID_EXTRA, expanded.id);
					broadcastManager.sendBroadcast(i);
				}

				// Saving follows the expanded broadcast, so status moves from EXPANDED to SAVING.
				if (save)
				{
					savePlaylist(expanded, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		}
		else if (SAVE_PLAYLIST_ACTION.equals(action))
		{
			// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		}
		else if (CANCEL_PLAYLIST_ACTION.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here, on the main thread, because IntentService queues intents and a cancel in
		// onHandleIntent would only run after the current job ends.
		if ((intent != null) &&
				(CANCEL_PLAYLIST_ACTION.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
