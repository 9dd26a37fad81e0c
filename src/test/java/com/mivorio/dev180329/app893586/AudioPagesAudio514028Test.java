package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import java.util.Collection;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio514028 and five Audioplayer pages, each opened from its tile on the home screen with the
 * real services (see ServiceHost): the page lists its tracks and plays a tapped one. Three of them
 * title the track-info dialog of a file with the file's own title tag; the others keep the
 * playlist's title, as the template does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudio514028Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][] {
            {"Audio514028", Audio514028.class, R.array.Audio514028_track_titles, false},
            {"Audioplayer_1602258013", Audioplayer_1602258013_afd05d21ac.class, R.array.Audioplayer_1602258013_afd05d21ac_track_titles, true},
            {"Audioplayer_1602258284", Audioplayer_1602258284_5f27240963.class, R.array.Audioplayer_1602258284_5f27240963_track_titles, true},
            {"Audioplayer_1603899384", Audioplayer_1603899384_d99a2f4435.class, R.array.Audioplayer_1603899384_d99a2f4435_track_titles, false},
            {"Audioplayer_1603899587", Audioplayer_1603899587_44413f7eb9.class, R.array.Audioplayer_1603899587_44413f7eb9_track_titles, false},
            {"Audioplayer_1607079627", Audioplayer_1607079627_1ccdc034b8.class, R.array.Audioplayer_1607079627_1ccdc034b8_track_titles, true},
        });
    }

    private final Class<? extends MivorioActivity> pageClass;
    private final int titlesRes;
    private final boolean titleFromTag;

    private Application app;
    private ServiceHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity page;
    private RecyclerView list;

    public AudioPagesAudio514028Test(String name, Class<? extends MivorioActivity> pageClass, int titlesRes,
            boolean titleFromTag) {
        this.pageClass = pageClass;
        this.titlesRes = titlesRes;
        this.titleFromTag = titleFromTag;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        int tile = tilePosition();
        grid.scrollToPosition(tile);
        shadowOf(getMainLooper()).idle();
        View tileView = grid.findViewHolderForAdapterPosition(tile).itemView;
        assertEquals(app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, pageClass), 0)
                .loadLabel(app.getPackageManager()).toString(), text(tileView, R.id.tile_title));
        tileView.performClick();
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

    /** The home grid has a tile for every activity of the manifest but itself, in that order. */
    private int tilePosition() throws Exception {
        int position = 0;
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(pageClass.getName())) {
                return position;
            }
            if (!info.name.equals(HomeActivity.class.getName())) {
                position++;
            }
        }
        throw new AssertionError(pageClass + " has no tile");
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

    @Test
    public void tileOpensThePageThatListsAndPlaysItsTracks() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        List<String> expected = Arrays.asList(app.getResources().getStringArray(titlesRes));
        assertEquals(expected, titles);

        row(0).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(expected.get(0), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOfAFileIsTitledByThePagesRule() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");

        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(0).createContextMenu(menu);
        int entry = 0;
        while (!page.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(entry).getTitle().toString())) {
            entry++;
        }
        assertTrue(page.onContextItemSelected(menu.getItem(entry)));
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            Thread.sleep(10);
        }
        String itemTitle = app.getResources().getStringArray(titlesRes)[0];
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titleFromTag ? "Tagged Title" : itemTitle, text(dialog, R.id.title_text));
    }
}
