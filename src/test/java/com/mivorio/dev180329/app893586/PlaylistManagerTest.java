/*
 * Drives Audio465976's playlist manager by calling onHandleIntent directly with EXPAND, LOAD and
 * CANCEL intents, then collects the local broadcasts it sends. setUp registers the receiver,
 * creates the service and hands it a stub playlist carrying the page key, in that order, before
 * any intent is sent. The tests check that an expansion is saved and loads back equal, that a
 * file's age decides between FRESH and STALE, and that a cancelled or failed expansion builds
 * nothing. The last two tests call Playlist.PlaylistExpander directly.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives Audio465976's playlist manager with the intents its page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name; extras use
     * the shared EXTRA prefix, which carries no page name.
     */
    private static final String PREFIX = "com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    /**
     * Written by the manager under the app's files directory; the tests read it back, rewrite it
     * or check that it is absent.
     */
    private static final String FILE = "Audio465976_playlist.json";

    /**
     * Filled by the receiver in delivery order; handle() clears it before each intent, so index 0
     * is the first reply to that intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private Audio465976_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built and created through Robolectric, but intents go straight to onHandleIntent, so
        // each one runs synchronously on the test thread.
        manager = Robolectric.buildService(Audio465976_PlaylistManager.class).create().get();
        // The page hands over a stub carrying its key before it asks for an expansion.
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(app);
        // The key becomes both the id and the asset folder of the playlist, which the first test
        // checks as PLAYLIST_ID and made.folder.
        stub.key = "Audio465976/playlist_9";
        // build() also records the owner class for this id, which the manager-side expander looks
        // up by the same id.
        Audio465976_PlaylistManager.setCurrentPlaylist(stub.build());
    }

    /**
     * SAVE_AFTER_EXPANDING makes one expansion send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
     * which the first test reads as broadcasts 0 and 1.
     */
    private Intent expandIntent() {
        return new Intent(PREFIX + "action.EXPAND", null, app, Audio465976_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio465976_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio465976_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio465976_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio465976_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and 0 puts no limit on the file's age, as
     * the stale test shows.
     */
    private Intent loadIntent(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, app, Audio465976_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Idling the main looper delivers the local broadcasts queued there; without it the list
        // stays empty and get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() throws Exception {
        // True here because at least one of the page's tracks is not an asset, namely the live
        // stream checked at index 2.
        assertTrue(Playlist.isExpandable(app, R.array.Audio465976_track_types, R.array.Audio465976_track_files));

        Intent expanded = handle(expandIntent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("Audio465976/playlist_9", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        Playlist made = Audio465976_PlaylistManager.getCurrentPlaylist();
        // One item per entry of the four arrays, so the page's resources hold four tracks.
        assertEquals(4, made.size());
        assertEquals("Audio465976/playlist_9", made.folder);
        assertTrue(made.getItem(2).type.isLiveStream() && made.getItem(2).isRemote());

        // The file was saved moments ago, well inside the one-day limit, so the status is FRESH.
        Intent loaded = handle(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio465976_PlaylistManager.readStatus(app));
        Playlist back = Audio465976_PlaylistManager.getCurrentPlaylist();
        // A new object that is equal by id, by each item in order and by current index, so indexes
        // from before the reload still mean the same tracks.
        assertTrue(back != made && back.isEqualTo(made));
        assertEquals("http://localhost:8765/stream", back.getUri(2));
        assertEquals("River Theme", back.getItem(1).title);
        // The loaded playlist itself, not a copy, is what the service finds under this id.
        assertSame(back, AudioService.getRegisteredPlaylist("Audio465976/playlist_9"));
    }

    @Test
    public void expansionKeepsTheLinkRandomFlagAndTtlThroughSaveAndLoad() {
        // Another page's manager has its own action prefix; these intents name no component, since
        // the calls go straight to onHandleIntent.
        String page = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.";
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(app);
        stub.key = "Audioplayer_1635691395_c596a3664b/playlist";
        stub.link = "http://localhost:8765/";
        stub.isRandom = true;
        stub.ttl = 60;
        Audioplayer_1635691395_c596a3664b_PlaylistManager.setCurrentPlaylist(stub.build());
        Audioplayer_1635691395_c596a3664b_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1635691395_c596a3664b_PlaylistManager.class).create().get();
        other.onHandleIntent(new Intent(page + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1635691395_c596a3664b_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1635691395_c596a3664b_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1635691395_c596a3664b_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1635691395_c596a3664b_track_types)
                .putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // No MAX_AGE extra, so this load must accept the file just saved.
        other.onHandleIntent(new Intent(page + "LOAD").putExtra(EXTRA + "FILENAME", "other.json"));

        Playlist loaded = Audioplayer_1635691395_c596a3664b_PlaylistManager.getCurrentPlaylist();
        // link, isRandom and ttl come from the stub, pass through build() and the saved JSON, and
        // must survive the reload.
        assertTrue(loaded.size() > 0 && loaded.isRandom);
        assertEquals("http://localhost:8765/", loaded.link);
        assertEquals(60, loaded.ttl);
    }

    @Test
    public void oldFileIsStaleAndMissingFileIsNotFound() throws Exception {
        // No file has been saved yet in this test, so the first load reports NOT_FOUND.
        Intent missing = handle(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        handle(expandIntent());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the save time by 2 × 86400000 = 172800000 ms, twice the one-day limit, so the
        // next load is STALE.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(Charset.forName("UTF-8")));
        out.close();

        Intent stale = handle(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE, Audio465976_PlaylistManager.readStatus(app));
        // With no age limit the same file is accepted.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(loadIntent(0L)).getAction());
    }

    @Test
    public void cancelStopsTheExpansion() {
        // CANCEL arrives through onStartCommand before the expansion runs, so the following EXPAND
        // reports CANCELLED_EXPANDING and nothing is saved.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio465976_PlaylistManager.class), 0, 1);
        Intent error = handle(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // An expander cancelled from another thread stops before its next entry and builds nothing.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        // The loop condition checks the cancel flag first, so no entry is read; build() returns
        // null for any cancelled expander, whatever state it ended in.
        assertEquals(null, expander.expand(new String[] {"a.ogg"}, null, null, new String[] {"asset"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void unknownTrackTypeFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // "tape" is not a track type, so the expansion ends FAILED and build() returns null even
        // though "a.ogg" was already added.
        assertEquals(null, expander.expand(new String[] {"a.ogg", "b.ogg"}, null, null, new String[] {"asset", "tape"}).build());
        // A type with padding and other case is expected to parse as an asset, so a single-entry
        // list still builds.
        assertNotNull(new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"a.ogg"}, null, null, new String[] {" Asset "}).build());
    }
}
