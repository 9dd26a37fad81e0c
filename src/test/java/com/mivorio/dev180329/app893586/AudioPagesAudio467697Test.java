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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio pages 467697, 467702, 467704, 467705, 467709, 467711 and 514026, each opened from its
 * tile on the home screen with the real services (see ServiceHost): the page lists its tracks and
 * plays a tapped one. Their track-info dialogs for a file follow each page's own rule.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudio467697Test {

    /** How a page shows the tags of a file: its tag title and artist, only its own title, or a toast. */
    enum InfoRule { TAGS, TITLE_ONLY, TOAST }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][] {
            {"Audio467697", Audio467697.class, InfoRule.TOAST},
            {"Audio467702", Audio467702.class, InfoRule.TAGS},
            {"Audio467704", Audio467704.class, InfoRule.TAGS},
            {"Audio467705", Audio467705.class, InfoRule.TAGS},
            {"Audio467709", Audio467709.class, InfoRule.TITLE_ONLY},
            {"Audio467711", Audio467711.class, InfoRule.TAGS},
            {"Audio514026", Audio514026.class, InfoRule.TAGS},
        });
    }

    private final String name;
    private final Class<? extends MivorioActivity> pageClass;
    private final InfoRule infoRule;

    private Application app;
    private ServiceHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity page;
    private RecyclerView list;

    public AudioPagesAudio467697Test(String name, Class<? extends MivorioActivity> pageClass, InfoRule infoRule) {
        this.name = name;
        this.pageClass = pageClass;
        this.infoRule = infoRule;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        tile(grid, app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName()))).performClick();
        controller = Robolectric.buildActivity(pageClass, shadowOf(home).getNextStartedActivity()).setup();
        page = controller.get();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    /** The home screen's tile with this title, scrolled into view. */
    private View tile(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            shadowOf(getMainLooper()).idle();
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(text(tile, R.id.tile_title))) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private void settle() throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> trackTitles() {
        return Arrays.asList(app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName())));
    }

    @Test
    public void tileOpensThePageThatListsAndPlaysItsTracks() throws Exception {
        assertEquals(pageClass, page.getClass());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        assertEquals(trackTitles(), titles);

        row(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(trackTitles().get(1), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetFollowsThePagesRule() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");

        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(0).createContextMenu(menu);
        assertTrue(page.onContextItemSelected(trackInfoEntry(menu)));
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null) {
            if (infoRule == InfoRule.TOAST && ShadowToast.getLatestToast() != null) {
                break;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            Thread.sleep(10);
        }

        if (infoRule == InfoRule.TOAST) {
            // Audio467697 closes the wait and names the file in a toast instead of the dialog.
            assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).uri, ShadowToast.getTextOfLatestToast());
            return;
        }
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (infoRule == InfoRule.TAGS) {
            assertEquals("Tag Title", text(dialog, R.id.title_text));
            assertEquals("Sample Voice", text(dialog, R.id.artist_text));
        } else {
            // Audio467709 keeps the playlist's title and blanks the tags of every lookup.
            assertEquals(trackTitles().get(0), text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
    }

    private android.view.MenuItem trackInfoEntry(ContextMenuBuilder menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(R.string.audio_context_menu_track_info))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no track info entry");
    }
}
