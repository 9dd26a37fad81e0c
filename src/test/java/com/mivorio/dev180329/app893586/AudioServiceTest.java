/*
 * Starts the real AudioService through Robolectric and sends it the intents the pages use. The
 * test records its local broadcasts as a list of strings and checks them along with the shared
 * playlist's cursor and state. setUp first registers 1000 ms fake media for the template's tracks,
 * then registers the receiver, builds the playlist, creates the service and hands it the playlist.
 * send() delivers an intent and idles the main looper, because local broadcasts are only delivered
 * there; events() then returns what arrived and clears it for the next step.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the real AudioService with the intents the pages send and reads its local broadcasts.
 * The host's media info (1 s per track) is registered for Audio465976's asset and web tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix shared by every action, extra and broadcast name used here.
     */
    private static final String P = "com.mivorio.dev180329.app893586.";
    /**
     * Playlist key, which is also the asset folder of the template's local tracks.
     */
    private static final String ID = "Audio465976/playlist_9";

    /**
     * Filled by the broadcast receiver on the main looper and drained by events().
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The same instance is passed to the service, so its cursor and playerState show the service's
     * changes directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0): each track lasts 1000 ms and prepares with no delay, which is why
        // idling 1000 ms later reaches the end of a track.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        for (String asset : new String[] {"track1.ogg", "track2.ogg"}) {
            // Each local asset is registered under the data source of its descriptor. The
            // descriptor is closed afterwards, since only the key is kept.
            AssetFileDescriptor fd = app.getAssets().openFd(ID + "/" + asset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
            fd.close();
        }
        // Web tracks are registered under their URL strings from the template's track_files array.
        for (String url : app.getResources().getStringArray(R.array.Audio465976_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Only the last segment of the action is compared. TRACK_CHANGED is subscribed to
                // but adds no event, so it never shows up in the lists asserted below.
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                if (a.equals("STATE_CHANGED")) {
                    events.add(i.getStringExtra(P + "extra.STATE"));
                } else if (a.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text:" + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (a.equals("ERROR")) {
                    events.add("error:" + i.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // The playlist is built before the service so it can be handed over right after create().
        playlist = page465976();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * Builds the template's playlist from its four resource arrays. The owner class name is what
     * the notification's content intent later opens.
     */
    private Playlist page465976() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.key = ID;
        e.ownerClassName = P + "Audio465976";
        return e.fromResources(app, R.array.Audio465976_track_files, R.array.Audio465976_track_titles,
                R.array.Audio465976_track_descriptions, R.array.Audio465976_track_types).build();
    }

    /**
     * Sends the named action to the service, with the track index only when it is 0 or more.
     * PAUSE, STOP, NEXT and PREV pass -1 to leave it out.
     */
    private void send(String action, int index) {
        Intent i = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            i.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Every call uses startId 1. Tests that need a different id call startCommand themselves.
        controller.withIntent(i).startCommand(0, 1);
        // Runs the main looper so the service's broadcasts reach the receiver before events()
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** @return the events since the last call */
    private String events() {
        // Example: right after PLAY 1 this returns "[text:River Theme, Preparing, Playing]" and
        // leaves the list empty.
        String s = events.toString();
        events.clear();
        return s;
    }

    @Test
    public void playPauseResumeAndStop() throws Exception {
        // Order of the events: the now-playing text first, then Preparing, then Playing.
        send("PLAY", 1);
        assertEquals("[text:River Theme, Preparing, Playing]", events());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The duration of 1000 ms is the one registered in setUp, which shows the local asset was
        // the one opened.
        assertTrue(service.hasTrack() && !service.isStreaming() && service.getDuration() == 1000);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification must reopen the owner page with the playing index and the notification
        // flag.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(P + "Audio465976", open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertEquals("[Paused]", events());
        // Playing index 1 again after a pause only resumes, with no new text or Preparing event.
        send("PLAY", 1);
        assertEquals("[Playing]", events());
        send("STOP", -1);
        assertEquals("[Stopped, text:]", events());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);

        // Artist and year are set on item 3 before it plays, so they become part of the
        // now-playing text as "title (artist, year)".
        item(3).artist = "Sam";
        item(3).year = "1999";
        send("PLAY", 3);
        assertTrue(service.isStreaming());
        assertEquals("Sample Download (Sam, 1999)", service.getNowPlayingText());
        // A null intent and an intent without an action must both leave playback running.
        service.onStartCommand(null, 0, 2);
        service.onStartCommand(new Intent(), 0, 3);
        assertTrue(service.isPlaying());
    }

    private AudioItem item(int i) {
        return playlist.getItem(i);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Index 3 is the last track, so when it completes with ALL_TRACKS the cursor wraps to 0
        // and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        // Drops the events from the play, so only what completion sends is compared.
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With OFF, completion stops playback, clears the text and leaves the cursor on the
        // finished track.
        assertEquals("[Stopped, text:]", events());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveTheSharedCursor() {
        // Trace: 0, then NEXT to 1, PREV to 0, and PREV again wraps to the last index, 3.
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREV", -1);
        send("PREV", -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unknownPlaylistIsLoadedThenPlayed() throws Exception {
        // The service is left without a playlist, so the PLAY intent has to load the playlist
        // through the manager named in its extras.
        AudioService.onPlaylistExpanded(playlist);
        service.setPlaylist(null);
        Intent load = Audio465976_PlaylistManager.createLoadIntent(app, "Audio465976_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio465976_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "River Theme")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service must start the load intent it was given; the test then runs that manager by
        // hand with the started intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // No saved playlist yet: the manager's PLAYLIST_NOT_LOADED ends the wait.
        Robolectric.buildService(Audio465976_PlaylistManager.class).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        // The TITLE extra is what names the track in the error message, because no playlist item
        // is available.
        assertEquals("[error:Cannot play River Theme]", events());

        // The second request uses startId 2. The load result is then delivered from another thread
        // and joined, and the main looper is idled so the work posted from it can run.
        controller.withIntent(play).startCommand(0, 2);
        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[text:River Theme, Preparing, Playing]", events());
        // The loaded instance becomes the service's playlist, and it starts at the index requested
        // in the intent.
        assertTrue(service.getPlaylist() == playlist && playlist.getCurrentIndex() == 1);
    }

    @Test
    public void badSourceBroadcastsError() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.key = ID;
        // A one-track playlist with no descriptions and type "asset", pointing at a file that does
        // not exist.
        service.setPlaylist(e.expand(new String[] {"missing.ogg"}, new String[] {"Gone"}, null, new String[] {"asset"}).build());
        send("PLAY", 0);
        String s = events();
        // Only the prefix is fixed: the text after "(" is the failure detail and can vary.
        assertTrue(s, s.startsWith("[text:Gone, Preparing, Stopped, text:, error:Cannot play Gone ("));
        assertTrue(service.isStopped());
    }
}
