package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio pages of the fourth batch, each opened from its tile on the home screen with the real
 * services: the page lists its playlist and plays a tapped track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudioplayer1607079682Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1607079682_88f66116e7"},
            {"Audioplayer_1609403967_2827afe05c"},
            {"Audioplayer_1611994754_349d1e52c6"},
            {"Audioplayer_1615653817_73d12bc883"},
            {"Audioplayer_1616054657_f8256b7656"},
            {"Audioplayer_1616225128_96bbfc4cd0"},
        });
    }

    private final String pageName;
    private Application app;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private RecyclerView list;

    public AudioPagesAudioplayer1607079682Test(String pageName) {
        this.pageName = pageName;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
        controller = openFromHome(pageName);
        page = controller.get();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        settle(host);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Taps the page's tile on the home grid and starts the page it opens. */
    static ActivityController<? extends Activity> openFromHome(String pageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        int tile = tilePosition(app, pageName);
        grid.scrollToPosition(tile);
        shadowOf(getMainLooper()).idle();
        View tileView = grid.findViewHolderForAdapterPosition(tile).itemView;
        assertEquals(app.getString(resource(pageName, "string", "_activity_title")), text(tileView, R.id.tile_title));
        tileView.performClick();
        Class<? extends Activity> type = Class.forName(HomeActivity.class.getPackage().getName() + "." + pageName)
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The page's place on the home grid: the manifest's order, without the home screen. */
    private static int tilePosition(Application app, String pageName) throws Exception {
        int position = 0;
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + pageName)) {
                return position;
            }
            if (!info.name.equals(HomeActivity.class.getName())) {
                position++;
            }
        }
        throw new AssertionError(pageName + " is not in the manifest");
    }

    private static int resource(String pageName, String type, String suffix) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(pageName + suffix, type, app.getPackageName());
    }

    /** Lets the services handle what the page started, then lays out the screen. */
    static void settle(ServiceHost host) throws Exception {
        host.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tileOpensThePageThatListsAndPlaysItsTracks() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
        }
        List<String> expected = Arrays.asList(app.getResources().getStringArray(resource(pageName, "array", "_track_titles")));
        assertEquals(expected, titles);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(host);
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
        assertEquals(expected.get(1), text(page.getWindow().getDecorView(), R.id.track_title));
    }
}
