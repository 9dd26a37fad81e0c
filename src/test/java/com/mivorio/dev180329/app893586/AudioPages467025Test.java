package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio pages of the second batch, each opened from its tile on the home screen with the real
 * playlist manager and AudioService: the page lists its tracks and plays the one tapped.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPages467025Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {{"Audio467025"}, {"Audio467034"}, {"Audio467035"}, {"Audio467056"},
            {"Audio467450"}, {"Audio467457"}, {"Audio467458"}});
    }

    private final String name;
    private Application app;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;

    public AudioPages467025Test(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void settle() throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private int res(String type, String suffix) {
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    /** Taps the page's tile on the home screen, scrolling the grid to it, and starts the page. */
    static <T extends Activity> ActivityController<T> openFromHome(Class<T> type, String label) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            if (label.equals(((TextView) tile.findViewById(R.id.tile_title)).getText().toString())) {
                tile.performClick();
                Intent start = shadowOf(home).getNextStartedActivity();
                assertEquals(type.getName(), start.getComponent().getClassName());
                return Robolectric.buildActivity(type, start).setup();
            }
        }
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void fromItsTileThePageListsItsTracksAndPlaysATappedOne() throws Exception {
        controller = openFromHome(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class),
                app.getString(res("string", "_activity_title")));
        settle();
        Activity page = controller.get();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        List<String> titles = Arrays.asList(app.getResources().getStringArray(res("array", "_track_titles")));
        assertEquals(titles.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles.get(i), ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(titles.get(0), ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }
}
