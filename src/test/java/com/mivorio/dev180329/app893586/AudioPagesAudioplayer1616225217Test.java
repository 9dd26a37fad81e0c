package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Six audio pages (1616225217, 1616225431, 1625847743, 1628319748, 1635691358, 1635691395),
 * each opened from its tile on the home screen with the real services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudioplayer1616225217Test {

    /** Pages whose file track info takes the title from the tags, else the track's own title. */
    private static final List<String> TAG_TITLE_PAGES = Arrays.asList("Audioplayer_1616225217_e33cf93d6f",
            "Audioplayer_1625847743_e06d360486", "Audioplayer_1635691358_44c9b47cfa");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        List<Object[]> pages = new ArrayList<>();
        for (String page : new String[] {"Audioplayer_1616225217_e33cf93d6f", "Audioplayer_1616225431_111c83936c",
            "Audioplayer_1625847743_e06d360486", "Audioplayer_1628319748_8851dd1022",
            "Audioplayer_1635691358_44c9b47cfa", "Audioplayer_1635691395_c596a3664b"}) {
            pages.add(new Object[] {page});
        }
        return pages;
    }

    private final String name;
    private Application app;
    private ServiceHost host;
    private ActivityController<?> controller;
    private MivorioActivity page;
    private RecyclerView list;
    private List<String> titles;

    public AudioPagesAudioplayer1616225217Test(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        String label = app.getString(resource(name + "_activity_title", "string"));
        // The grid lays out only the tiles on screen, so it is scrolled to each tile in turn.
        for (int i = 0; ; i++) {
            grid.scrollToPosition(i);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(text(tile, R.id.tile_title))) {
                tile.performClick();
                break;
            }
        }
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(MivorioActivity.class), shadowOf(home).getNextStartedActivity()).setup();
        page = (MivorioActivity) controller.get();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        titles = Arrays.asList(app.getResources().getStringArray(resource(name + "_track_titles", "array")));
        settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private int resource(String resName, String type) {
        return app.getResources().getIdentifier(resName, type, app.getPackageName());
    }

    private void settle() throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tileOpensThePageThatListsItsTracksAndPlaysATappedOne() throws Exception {
        assertEquals(app.getString(resource(name + "_activity_title", "string")), page.getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(text(row(i), R.id.row_title));
        }
        assertEquals(titles, rows);

        row(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(titles.get(1), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");

        View info = trackInfo();
        assertEquals(TAG_TITLE_PAGES.contains(name) ? "Tag Title" : titles.get(0), text(info, R.id.title_text));
        assertEquals("Sample Voice", text(info, R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.type = AudioItem.TrackType.STREAM;
        item.uri = "http://localhost:1/stream";
        if (name.equals("Audioplayer_1635691358_44c9b47cfa")) {
            // This page closes the progress and shows no track info when the lookup fails.
            chooseTrackInfo();
            waitFor(() -> shadowOf(page).getDialogById(3) == null);
            assertNull(shadowOf(page).getDialogById(2));
        } else {
            assertEquals(titles.get(0), text(trackInfo(), R.id.title_text));
        }
        // The failed stream is remembered: the next request shows its title at once.
        ShadowDialog.reset();
        chooseTrackInfo();
        shadowOf(getMainLooper()).idle();
        assertEquals(titles.get(0), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    /** Long-presses the first row and chooses its track-info entry (group 6). */
    private void chooseTrackInfo() {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                assertTrue(page.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no track-info entry");
    }

    /** Chooses track info and waits for its dialog. */
    private View trackInfo() throws Exception {
        chooseTrackInfo();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            Thread.sleep(10);
        }
    }
}
