package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio pages 467676, 467678, 467684, 467686, 467689 and 467694, each opened from its tile on the
 * home screen with the real services: the page lists its tracks and plays the one tapped.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudio467676Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        List<Object[]> pages = new ArrayList<>();
        for (String page : new String[] {"Audio467676", "Audio467678", "Audio467684", "Audio467686", "Audio467689", "Audio467694"}) {
            pages.add(new Object[] {page});
        }
        return pages;
    }

    private static final String PACKAGE = "com.mivorio.dev180329.app893586";

    private final String page;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;

    public AudioPagesAudio467676Test(String page) {
        this.page = page;
    }

    /**
     * Taps the home screen's tile labelled with the page's title and starts the page it opens.
     * The tile is bound the way the grid binds it, so pages past the screen's end are reached too.
     */
    static ActivityController<? extends Activity> openFromHome(String page) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String title = res.getString(res.getIdentifier(page + "_activity_title", "string", PACKAGE));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        RecyclerView.Adapter tiles = grid.getAdapter();
        for (int i = 0; i < tiles.getItemCount(); i++) {
            RecyclerView.ViewHolder tile = tiles.createViewHolder(grid, tiles.getItemViewType(i));
            tiles.bindViewHolder(tile, i);
            if (title.equals(((TextView) tile.itemView.findViewById(R.id.tile_title)).getText().toString())) {
                tile.itemView.performClick();
                Intent started = shadowOf(home).getNextStartedActivity();
                return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup();
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** Lets the services handle what the page started, then lays out the screen. */
    static void settle(ServiceHost host) throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
    }

    @Test
    public void tileOpensThePageWhichListsItsTracksAndPlaysTheTappedOne() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        controller = openFromHome(page);
        Activity activity = controller.get();
        assertEquals(page, activity.getClass().getSimpleName());
        settle(host);

        Resources res = activity.getResources();
        List<String> expected = Arrays.asList(res.getStringArray(res.getIdentifier(page + "_track_titles", "array", PACKAGE)));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        assertEquals(expected, titles);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(host);
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(expected.get(1), text(activity.getWindow().getDecorView(), R.id.track_title));
    }
}
