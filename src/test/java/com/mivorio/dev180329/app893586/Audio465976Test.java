/*
 * Robolectric tests of the Audio465976 page. Each test taps rows, toolbar menu entries or
 * context-menu entries, then settles so the hosted services react. It then checks player state,
 * views, sent intents, toasts, default sounds or the offline cache. The base class opens the page
 * in setUp and closes it and the services afterwards. Tests that need remote tracks start a local
 * StreamServer first, and stopServer ends it.
 */
package com.mivorio.dev180329.app893586;

import android.Manifest;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The template audio page, opened from its tile on the home screen with its real services (see
 * AudioPageTestBase). Remote tracks come from the stand-in stream server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Audio465976Test extends AudioPageTestBase {

    /**
     * Null unless the test called startServer; stopServer checks for that.
     */
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // Opens the page by its class name; the base class finds its tile, starts the page and
        // settles.
        open("Audio465976");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in server where the page's remote tracks point (port 8765, or one free). */
    private void startServer() throws Exception {
        try {
            // Port 8765 is tried first because the page's remote track URIs already name that
            // port, so nothing needs rewriting.
            server = new StreamServer(8765, new File(StreamServer.DEFAULT_SOUNDS_DIR));
            server.start();
        } catch (BindException busy) {
            server = new StreamServer(0, new File(StreamServer.DEFAULT_SOUNDS_DIR));
            server.start();
            // Only items the adapter holds now are rewritten, so this must run after open and
            // before a test reads an item's uri.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
                item.uri = item.uri.replace(":8765/", ":" + server.getPort() + "/");
            }
        }
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        // Without settling, the service would not yet have acted on the click.
        settle();
    }

    /** Chooses an entry of the options menu in the toolbar, as a tap does. */
    private void choose(int id) throws Exception {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private ColorFilter tint(int id) {
        // The play button's filter is the "on" tint, so tests compare the indicators against it.
        return ((ImageView) page.findViewById(id)).getColorFilter();
    }

    /** The text the page sent to another app. */
    private String sentText() {
        // Each call consumes the next started activity and so reads a newer intent; the action
        // check fails early when something else was started.
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tileOpensThePageWithItsTitleAndTracks() throws Exception {
        assertEquals("Audio 465976", page.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Morning Theme", "River Theme", "Live Radio", "Sample Download"), rowTitles());
        // The manager expanded the playlist and saved it; on a restart it loads it from the file.
        assertTrue(new File(app.getFilesDir(), "Audio465976_playlist.json").isFile());
        // Held across the restart so the identity checks below show that the adapter got a new
        // object from the saved file instead of keeping the old one.
        AudioItem expanded = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        controller.stop().restart();
        settle();
        AudioItem loaded = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        assertNotSame(expanded, loaded);
        // The adapter and the manager's current playlist share the same loaded item.
        assertSame(loaded, Audio465976_PlaylistManager.getCurrentPlaylist().getItem(1));
        assertEquals("River Theme", text(row(1), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        row(0).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Morning Theme", text(page.getWindow().getDecorView(), R.id.track_title));
        // The base class makes every source last 65000 ms; TimeFormatter turns that into 65 s,
        // which is 1 minute and 05 seconds.
        assertEquals("1:05", text(page.getWindow().getDecorView(), R.id.time_total));
        // The seek bar counts in milliseconds, so its maximum is the raw duration.
        assertEquals(65000, ((SeekBar) page.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void pauseShowsPausedAndTheCurrentTimeBlinks() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        View time = page.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // A sample is taken before each step, so the three samples fall at 0, one and two
        // intervals; alternating values show one toggle per interval.
        for (int i = 0; i < 3; i++) {
            seen.add(time.getVisibility());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);
        // Once the page is gone, its timer no longer blinks the label.
        controller.pause().stop().destroy();
        // Cleared so the base class's closePage does not pause, stop and destroy the page a second
        // time.
        controller = null;
        // One more interval after destroy must leave the label as it was.
        int last = time.getVisibility();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(last, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheHighlightedRow() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("River Theme", text(page.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        row(1).performClick();
        settle();
        choose(R.id.refresh);
        // After the refresh row 1 is still marked, and next then lands on index 2, Live Radio,
        // which shows the service kept its position.
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Live Radio", audio().getCurrentItem().title);
    }

    @Test
    public void theNotificationReopensThePageAtThePlayingTrack() throws Exception {
        row(0).performClick();
        settle();
        // The notification's content intent is a PendingIntent; its saved intent is what a tap
        // would start.
        Intent open = shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio465976.class.getName(), open.getComponent().getClassName());
        // -1 as the default tells a missing extra apart from track 0, the row that was tapped.
        assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void stopStops() throws Exception {
        row(1).performClick();
        settle();
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // With playback stopped there is no current track, so the title shows the no_track string.
        assertEquals(page.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChoicesChangeModesAndIndicators() throws Exception {
        // Taken before any choice, as the look of an indicator that is off.
        ColorFilter off = tint(R.id.indicator_shuffle);
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        // When on, an indicator has the same filter as the play button.
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertNotEquals(off, tint(R.id.indicator_shuffle));

        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        ImageView repeat = (ImageView) page.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable resource the indicator shows, here the
        // repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(R.id.play), repeat.getColorFilter());
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        // Off goes back to the baseline filter taken from the shuffle indicator at the start.
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        row(1).performClick();
        settle();
        choose(R.id.share);
        assertEquals("Listening to River Theme", sentText());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() throws Exception {
        choose(R.id.goto_current_track);
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // The host knows the tags of the page's asset file by its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // toDataSource on the same string gives the key that the transform maps descriptors to, so
        // the tags below attach to the asset file.
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");

        chooseInContextMenu(0, R.string.audio_context_menu_track_info);
        View dialog = trackInfoDialog();
        assertEquals("Morning Theme", text(dialog, R.id.title_text));
        // Joined into one string so a single assertion shows all three fields on failure.
        assertEquals("Sample Voice Samples 2024",
                text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));
        // For an asset track the listener-figure view is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheListenerFiguresOfTheLiveStream() throws Exception {
        startServer();
        // Opens a listener connection to the live stream, item 2, and reads from it, so the server
        // has a listener when the dialog asks for its figures.
        InputStream listener = new URL(((PlaylistAdapter) list.getAdapter()).getItem(2).uri).openStream();
        assertTrue(listener.read(new byte[100]) > 0);

        chooseInContextMenu(2, R.string.audio_context_menu_track_info);
        // Polls, settling each round, until the latest dialog holds the figures view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // Kept open until the dialog is up, then closed so no live connection is left behind.
        listener.close();
        String figures = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text);
        // The peak value in between is left unchecked, and the figures text serves as the failure
        // message.
        assertTrue(figures, figures.startsWith("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: "));
        assertTrue(figures, figures.endsWith("\nMaximum listeners: 32\nBitrate: 64 kbit/s"));
    }

    @Test
    public void shareFromTheContextMenuSendsTheTrack() throws Exception {
        chooseInContextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Morning Theme", sentText());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultSounds() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseInContextMenu(0, R.string.audio_context_menu_ringtone);
        chooseInContextMenu(1, R.string.audio_context_menu_notification_sound);
        chooseInContextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Each of the three default-sound types must now have a URI set; rows 0 and 1 are both
        // used, so the check goes by type and not by row.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull("type " + type, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void aLiveStreamCannotBeTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Same storage and permissions as the test above, so the refusal comes from the kind of
        // track and not from missing rights.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 2 is the live stream; it is refused with a toast, and the default ringtone stays
        // unset.
        chooseInContextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cacheEntriesDownloadPlayFromCacheAndDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();
        // Read after startServer, so the uri carries the port the server really got.
        String track = ((PlaylistAdapter) list.getAdapter()).getItem(3).uri;
        AudioCacheService cache = host.get(AudioCacheService.class);

        chooseInContextMenu(3, R.string.playlist_menu_download);
        // Polls, since the download finishes only some settles after the menu choice.
        waitFor(() -> cache.isItemCached(track));
        File copy = new File(cache.getItemPath(track));
        assertTrue(copy.isFile());

        // The row shows the mark when it is drawn again, here on the change of the player's state.
        chooseInContextMenu(3, R.string.playlist_menu_play_from_cache);
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // Not streaming shows that the player used the cached copy instead of the remote uri.
        assertFalse(audio().isStreaming());
        assertEquals(page.getString(R.string.playlist_row_cached), text(row(3), R.id.row_cache_state));

        chooseInContextMenu(3, R.string.playlist_menu_delete_from_cache);
        waitFor(() -> !copy.exists() && !cache.isItemCached(track));
        // Once the copy is deleted, the row's context menu offers the download entry again.
        assertTrue(entries(contextMenu(3)).contains(page.getString(R.string.playlist_menu_download)));
    }

    @Test
    public void comingBackToThePageSyncsTheCacheWithTheFilesOnDisk() throws Exception {
        String track = ((PlaylistAdapter) list.getAdapter()).getItem(3).uri;
        // The cache map registered under the service's cache file name, edited directly to fake a
        // finished download.
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        File copy = new File(map.buildPath(track));
        // buildPath's folder may not exist yet; createNewFile returns false if the file already
        // existed, and that fails the test.
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        map.setPath(track, copy.getPath());
        map.setStatus(track, CacheItem.CacheState.DOWNLOADED);
        comeBack();
        // Polls until the sync after coming back has redrawn row 3 with the cached mark.
        waitFor(() -> page.getString(R.string.playlist_row_cached).equals(text(row(3), R.id.row_cache_state)));
        // An entry that was synced with its file on disk is pinned.
        assertTrue(map.getItem(track).pinned);

        // Without its file the entry first loses the mark, and the next time goes back to NONE.
        assertTrue(copy.delete());
        comeBack();
        waitFor(() -> !map.isDownloaded(track));
        comeBack();
        waitFor(() -> map.getStatus(track) == CacheItem.CacheState.NONE);
        assertEquals("", text(row(3), R.id.row_cache_state));
    }

    /** The page goes to the background and comes back; its cache connection connects again. */
    private void comeBack() throws Exception {
        // Pause, stop, restart and resume run the page's lifecycle as a return from the background
        // would.
        controller.pause().stop().restart().resume();
        settle();
    }
}
