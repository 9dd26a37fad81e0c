/*
 * Drives one MediaPlayer at a time from intents and bound calls. onStartCommand turns actions into
 * onPlay, pause, stop or a cursor move. play releases the old player, moves the shared playlist's
 * cursor, broadcasts the new track and text, picks a data source and prepares asynchronously.
 * onPrepared seeks and starts, onCompletion advances or stops, and errors pass through fail, which
 * stops playback and broadcasts an error. Every state change goes through setState, which mirrors
 * the state into the playlist and keeps the foreground notification in step. The static registry
 * is written from other threads, so onPlaylistLoaded posts its follow-up to the main looper.
 */
package com.mivorio.dev180329.app893586;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the audio pages' playlists with a MediaPlayer: asset tracks from the playlist's asset
 * folder, URL tracks from their offline copy when the cache has one, else (like live streams) from
 * the web. Pages start it with the PLAY, PAUSE, STOP, NEXT and PREV actions, bind it for its state,
 * and share their Playlist object with it: the service keeps that object's current index and
 * player state up to date and then reports every change as a local broadcast.
 *
 * <p>The playlist managers register the playlists they load in a static registry keyed by
 * playlist id, so the service can find a playlist by the id an intent names. A PLAY for an id that
 * is not there sends the intent's load PendingIntent and plays once the playlist arrives.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared; hasTrack, getPosition and seekTo treat only
     * Playing and Paused as having a loaded track.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev180329.app893586.";
    private static final String ACTION = PREFIX + "audio.action.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The cache file the pages make current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * A ConcurrentHashMap, because onPlaylistLoaded writes it from worker threads while onPlay
     * reads it on the main thread; it rejects null keys and values, hence the id checks around it.
     */
    private static final Map<String, Playlist> PLAYLISTS = new ConcurrentHashMap<String, Playlist>();
    /** The running service; read and written on the main thread only. */
    private static AudioService instance;

    /** Position to start the next prepared track at; pages reset it to 0 after each hand-over. */
    public int resumePosition;

    /**
     * The page's own object: play writes its cursor and setState its playerState, so pages read
     * playback progress straight from it.
     */
    private Playlist playlist;
    /**
     * Used only while no playlist is set; once one is, getRepeatMode returns the playlist's mode
     * instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A fresh MediaPlayer per track; the listener callbacks compare their argument with this
     * field, so calls from a player that has been replaced are ignored.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /** Index of the track the player holds, -1 when none. */
    private int trackIndex = -1;
    private boolean streaming;
    private boolean autoResume;
    /**
     * Taken from each PLAY that carries EXTRA_PLAYER_TYPE, kept otherwise, and echoed in every
     * state broadcast.
     */
    private int playerType;
    /**
     * Never null; empty means no track, which stop relies on to broadcast the clearing only once.
     */
    private String nowPlayingText = "";
    /** Playlist id, track and title a PLAY waits for until the registry gets that playlist. */
    private String pendingPlaylistId;
    /**
     * -1 means no track was asked for; playIfWaitingFor then starts at 0.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while waiting and only if the PLAY named a manager prefix; clearPending is
     * the one place that unregisters it.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Registers a playlist a manager has loaded, replacing one with the same id, and plays it if
     * the running service waits for it. Called from the managers' worker threads; playlists
     * without id are ignored.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            PLAYLISTS.put(playlist.id, playlist);
            // The map write happens on the caller's thread; the check against the pending wait is
            // posted to the main looper, where instance and the pending fields are used.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no running service the playlist simply stays registered, and a later
                    // PLAY finds it through getRegisteredPlaylist.
                    if (instance != null) {
                        instance.playIfWaitingFor(playlist);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded the playlist with this (pre-expansion) playlist's id: the registered
     * one with that id is outdated and is dropped, so the next lookup loads the new one.
     */
    static void onPlaylistExpanded(Playlist base) {
        if (base != null && base.id != null) {
            PLAYLISTS.remove(base.id);
        }
    }

    /**
     * @return the registered playlist with this id, or null
     */
    static Playlist getRegisteredPlaylist(String id) {
        // ConcurrentHashMap.get throws on a null key, so a null id returns null here instead.
        return id == null ? null : PLAYLISTS.get(id);
    }

    /**
     * The now-playing text of an item: its title, with album, artist and year in parentheses when
     * present, e.g. "Song (A, 1999)"; the uri when it has no title; "" for none.
     */
    static String describe(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (isEmpty(item.title)) {
            return item.uri == null ? "" : item.uri;
        }
        StringBuilder extra = new StringBuilder();
        // Parts are joined in album, artist, year order, skipping null or empty ones. For example,
        // title "Song", album "X", artist "" and year "2001" give "Song (X, 2001)"; with all three
        // empty the result is just "Song".
        for (String s : new String[] {item.album, item.artist, item.year}) {
            if (!isEmpty(s)) {
                extra.append(extra.length() > 0 ? ", " : "").append(s);
            }
        }
        return extra.length() > 0 ? item.title + " (" + extra + ")" : item.title;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onPlaylistLoaded reaches the service through this field; onDestroy clears it only if no
        // newer instance has replaced it.
        instance = this;
        // Notification channels exist from API 26; the notification built in setState uses
        // CHANNEL, so the channel must exist before the first Preparing state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The load receiver is unregistered and the native player released before the foreground
        // notification is dropped.
        clearPending();
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Every bind (START or PLAY) gets the same local binder. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // Clearing the wait first means a playlist that finishes loading after STOP does not
            // start playing.
            clearPending();
            stop();
            stopSelf();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREV act only when the playlist reports that its cursor moved; MANUAL marks
            // a user request, unlike the AUTOMATIC advance in onCompletion.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * PLAY of the track the player holds resumes it when paused and leaves it playing otherwise;
     * without an index the playlist's current track (or the first) plays. A PLAYLIST_ID that is
     * neither the current playlist nor registered waits for its playlist to be loaded.
     */
    private void onPlay(Intent intent) {
        // A new PLAY cancels any earlier wait, including its failure receiver.
        clearPending();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: list "a" is playing and PLAY names "b". A registered "b" replaces "a" through
        // setPlaylist, which stops the current track; an unregistered "b" starts the wait and
        // returns.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist known = getRegisteredPlaylist(id);
            if (known == null) {
                waitForPlaylist(intent, id, index);
                return;
            }
            setPlaylist(known);
        }
        if (playlist == null) {
            return;
        }
        // Trace: with trackIndex 2 while Playing or Preparing, a PLAY with index 2 or no index
        // returns without change. The same PLAY while Paused resumes. A PLAY with index 3 starts
        // track 3 from scratch.
        if (index < 0 || index == trackIndex) {
            if (isPaused()) {
                resume();
                return;
            }
            if (trackIndex >= 0 && state != PlaybackState.Stopped) {
                return;
            }
        }
        if (index < 0) {
            if (playlist.getCurrentIndex() < 0) {
                // An unset cursor (-1) is moved to a first track; if next cannot move it, play
                // gets -1 and stops when the playlist has no item there.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        play(index);
    }

    /**
     * Sends the load intent and waits for the playlist; the manager's PLAYLIST_NOT_LOADED
     * broadcast (under the intent's PLAYLIST_MANAGER_PREFIX) ends the wait with an error.
     */
    private void waitForPlaylist(Intent intent, String id, int index) {
        pendingPlaylistId = id;
        pendingIndex = index;
        // The title is kept only for the error message; without one, the playlist id names the
        // failed load.
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        pendingTitle = title == null ? id : title;
        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            // Added so that broadcasts carrying CATEGORY_DEFAULT, as this service's own do, still
            // match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    loadFailed();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        }
        PendingIntent load = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (load == null) {
                // A missing load intent is treated like a canceled one, so loadFailed runs at once
                // and the wait cannot hang.
                throw new PendingIntent.CanceledException("no load intent");
            }
            load.send();
        } catch (PendingIntent.CanceledException e) {
            loadFailed();
        }
    }

    private void loadFailed() {
        // The guard turns a second or late failure into a no-op. pendingTitle can be read after
        // clearPending because clearPending leaves it unchanged.
        if (pendingPlaylistId != null) {
            clearPending();
            broadcast(BROADCAST_ERROR, PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, pendingTitle));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void playIfWaitingFor(Playlist loaded) {
        // pendingPlaylistId is null when nothing waits, so equals is false; loaded.id is non-null
        // because onPlaylistLoaded checked it.
        if (loaded.id.equals(pendingPlaylistId)) {
            clearPending();
            setPlaylist(loaded);
            play(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
        }
    }

    /**
     * Starts the track at this index of the playlist from resumePosition. The playlist's cursor
     * and state follow, and the text is set before the Preparing broadcast.
     */
    private void play(int index) {
        // The old player is released first so at most one exists. nowPlayingText is set before
        // setState(Preparing) because the notification built there shows it.
        releasePlayer();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // An index outside the playlist stops playback instead of throwing.
        if (item == null) {
            stop();
            return;
        }
        trackIndex = index;
        // The shared playlist's cursor follows, so NEXT, PREV and the notification work from this
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = describe(item);
        broadcast(BROADCAST_TRACK_CHANGED, null, null);
        broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED, PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source is the offline copy if there is one, else the URL for remote items, else
            // an asset. Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
            // or empty folder opens "a.mp3".
            String cached = cachedPath(item);
            streaming = cached == null && item.isRemote();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (streaming) {
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder == null ? "" : playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    // The AssetFileDescriptor overload exists from API 24; before that the
                    // descriptor is passed with its start offset and length, since the asset may
                    // sit inside a larger file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(fd);
                    } else {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    // Closed in finally, so it is also closed when setDataSource throws.
                    fd.close();
                }
            }
            // Preparation finishes in onPrepared; any exception up to here, such as a missing
            // asset, goes to fail and stops playback.
            player.prepareAsync();
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /** @return the offline copy of a URL track in the pages' cache, or null */
    private static String cachedPath(AudioItem item) {
        // All conditions must hold; a map entry whose file is gone yields null, so the track falls
        // back to the web or an asset.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map == null || !item.isDownloadable() || !map.isDownloaded(item.uri)) {
            return null;
        }
        String path = map.getPath(item.uri);
        return new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player, still in Preparing, starts; one released by stop or a newer
        // play no longer equals player. resumePosition is applied once and reset, so later tracks
        // start at 0.
        if (mp == player && state == PlaybackState.Preparing) {
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on as the playlist's repeat and shuffle modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; false means the end was
        // reached, and playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void fail(String reason) {
        // The text is captured before stop empties it, so the message names the track that failed.
        String text = nowPlayingText;
        stop();
        broadcast(BROADCAST_ERROR, PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_playback_error, text)
                + " (" + reason + ")");
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only from onPlay after isPaused, so player is non-null here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        trackIndex = -1;
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // Broadcast only when the text actually changes, so repeated stops send it once.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = "";
            broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED, PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Keeps the playlist's state and the notification in step, then broadcasts the change. */
    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        // Playing and Preparing keep the service in the foreground. Paused leaves the notification
        // up via stopForeground(false), and Stopped removes it.
        if (s == PlaybackState.Playing || s == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(s == PlaybackState.Stopped);
        }
        Intent i = new Intent(BROADCAST_STATE_CHANGED);
        i.putExtra(PREFIX + "extra.STATE", s.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(i);
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && !isEmpty(playlist.title) ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping the notification reopens the owner activity with the playlist's current
            // index as AutoPlayTrack; SINGLE_TOP reuses an instance already on top.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild refresh the extras of the
            // same PendingIntent; FLAG_IMMUTABLE is added only from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            b.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return b.build();
    }

    private void broadcast(String action, String extra, String value) {
        Intent i = new Intent(action);
        if (extra != null) {
            i.putExtra(extra, value);
        }
        send(i);
    }

    private void send(Intent i) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers' filters must include that category
        // to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Shares the page's playlist. A reloaded copy of the same playlist (same id) takes over the
     * track being played; a different playlist stops it.
     */
    public void setPlaylist(Playlist p) {
        // Handing over the same object again is a no-op and does not trigger auto-resume.
        if (p == playlist) {
            return;
        }
        Playlist old = playlist;
        playlist = p;
        // A reloaded copy looks up the item being played and takes over the service's state, so
        // playback carries on.
        if (p != null && p.isSamePlaylist(old)) {
            trackIndex = p.indexOf(currentItem);
            p.playerState = state;
        } else if (state != PlaybackState.Stopped) {
            // The old playlist is marked Stopped by hand: playlist already points at p, so the
            // setState inside stop writes only to the new one.
            if (old != null) {
                old.playerState = PlaybackState.Stopped;
            }
            stop();
        }
        if (autoResume) {
            resumeIfIdle();
        }
    }

    /** On: a playlist handed over while idle starts at its current track from resumePosition. */
    public void setAutoResume(boolean on) {
        autoResume = on;
        if (on) {
            resumeIfIdle();
        }
    }

    private void resumeIfIdle() {
        // Acts only when stopped with a valid cursor; the track then starts at resumePosition in
        // onPrepared.
        if (state == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREV";
    }

    /** @return the position in ms, -1 when no track is loaded */
    public int getPosition() {
        // Only Playing or Paused reach the player, so a preparing or released player is never
        // queried.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, -1 when unknown (no track, or a live stream) */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** A track is prepared (playing or paused). */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Seeks the loaded track and broadcasts the position. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent i = new Intent(BROADCAST_POSITION_CHANGED);
            // The broadcast carries the requested ms, not a position read back from the player.
            i.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            send(i);
        }
    }

    /** @return the text of the track being played, "" when there is none */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    /** @return the item being played, null when idle */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes from the web (a URL track without an offline copy, or a live stream). */
    public boolean isStreaming() {
        return streaming;
    }

    /** Sets the repeat mode of the service and of its playlist. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL; no field of the service backs it.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
