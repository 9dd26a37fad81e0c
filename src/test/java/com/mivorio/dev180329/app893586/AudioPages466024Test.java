package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio pages of the second batch, each opened from its tile on the home screen with the real
 * services: the list shows the page's tracks and a tapped track plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPages466024Test {

    /** Page, and what its track-info dialog makes of an asset's tags (a rule of its own). */
    @Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][] {
            {"Audio466024", "tag title wins"}, {"Audio466033", "tag title wins"},
            {"Audio467014", "tags as read"}, {"Audio467020", "no tags"},
            {"Audio467023", "tag title wins"}, {"Audio467024", "tag title wins"}});
    }

    private final String name;
    private final String tagRule;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private RecyclerView list;

    public AudioPages466024Test(String name, String tagRule) {
        this.name = name;
        this.tagRule = tagRule;
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        String label = "Audio " + name.substring(5);
        for (int i = 0; page == null && i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            shadowOf(getMainLooper()).idle();
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(text(tile, R.id.tile_title))) {
                tile.performClick();
                Intent start = shadowOf(home).getNextStartedActivity();
                controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                        .asSubclass(Activity.class), start).setup();
                page = controller.get();
            }
        }
        assertEquals(name, page.getClass().getSimpleName());
        list = (RecyclerView) page.findViewById(R.id.recycler);
        settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        DataSource.reset();
    }

    private void settle() throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        int titlesRes = page.getResources().getIdentifier(name + "_track_titles", "array", page.getPackageName());
        assertEquals(Arrays.asList(page.getResources().getStringArray(titlesRes)), titles);

        row(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(titles.get(1), text(page.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheAssetTagsByThePageRule() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");

        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(0).createContextMenu(menu);
        page.onContextItemSelected(groupItem(menu, 6));
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
            settle();
            Thread.sleep(10);
        }
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String itemTitle = text(row(0), R.id.row_title);
        if (tagRule.equals("no tags")) {
            assertEquals(itemTitle, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        } else {
            assertEquals("Tagged Title", text(dialog, R.id.title_text));
            assertEquals("Sample Voice", text(dialog, R.id.artist_text));
        }
    }

    /** The context-menu entry of that group (6 is track info). */
    private static MenuItem groupItem(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }
}
