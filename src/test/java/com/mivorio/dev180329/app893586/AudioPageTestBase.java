/*
 * Shared set-up for the audio page tests. open walks the real path from the home screen: it finds
 * the page's tile, taps it and builds the activity from the intent the tap started. settle then
 * runs the services in the ServiceHost and the main looper, and waitFor repeats settle until a
 * condition holds. The other helpers read the page's rows, texts and context menus. closePage ends
 * the page and the services after each test and resets the static state they leave.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An audio page opened from its tile on the home screen with the real services (see ServiceHost):
 * the playlist manager, AudioService (each track lasts 1:05 for the host's media player), the cache
 * service and the ringtone service. A test opens its page with {@link #open}; the page and the
 * services end after it.
 */
public abstract class AudioPageTestBase {

    Application app;
    ServiceHost host;
    /**
     * Subclasses set it to null after destroying the page themselves, so closePage skips it.
     */
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity page;
    RecyclerView list;
    /**
     * Page name that resource() puts before its suffixes; set by open.
     */
    private String name;

    /**
     * Taps the page's tile on the home screen, which is labelled with the page's title, starts the
     * page it opens and lets the services handle what the page started.
     */
    void open(String pageName) throws Exception {
        // Set first, because resource() below builds names from it.
        name = pageName;
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 65000 ms with no preparation delay, which the tests read as
        // 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new ServiceHost(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recycler);
        int position = tilePosition(getClass().getPackage().getName() + "." + pageName);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // grid scrolls and idles first.
        grid.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        View tile = grid.findViewHolderForAdapterPosition(position).itemView;
        // Checks that the tile is the page's own, labelled with the page name plus
        // _activity_title.
        assertEquals(app.getString(resource("string", "_activity_title")), text(tile, R.id.tile_title));
        tile.performClick();
        Intent start = shadowOf(home).getNextStartedActivity();
        // Built with the started intent so its extras reach the page; setup runs the page through
        // create, start and resume.
        controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                .asSubclass(MivorioActivity.class), start).setup();
        page = controller.get();
        // Fails when the tile opened some other page.
        assertEquals(pageName, page.getClass().getSimpleName());
        list = (RecyclerView) page.findViewById(R.id.recycler);
        settle();
    }

    @After
    public void closePage() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (host != null) {
            host.destroy();
        }
        // Both are static and would otherwise carry into the next test: the registered cache map
        // and the descriptor transform.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    /** The home grid has a tile for every activity of the manifest but itself, in that order. */
    private int tilePosition(String className) throws Exception {
        // With activities Home, A and B in the manifest, A is at 0 and B at 1; Home is skipped
        // wherever it is listed.
        int position = 0;
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(className)) {
                return position;
            }
            if (!info.name.equals(HomeActivity.class.getName())) {
                position++;
            }
        }
        throw new AssertionError(className + " has no tile");
    }

    /** The page's own resource, named with the page's name and this suffix. */
    int resource(String type, String suffix) {
        // getIdentifier gives 0 when there is no such resource; Audio465976 with _track_titles
        // looks up Audio465976_track_titles.
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    /** The titles the page's data gives its tracks (R.array.&lt;Page&gt;_track_titles). */
    List<String> trackTitles() {
        return Arrays.asList(app.getResources().getStringArray(resource("array", "_track_titles")));
    }

    /** Lets the services handle what the page started, then lays out the screen. */
    void settle() throws Exception {
        host.run();
        // 20 ms of looper time runs what the services posted and lets the layout pass happen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time; each round settles so the services and the looper move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
            Thread.sleep(10);
        }
    }

    View row(int position) {
        // Only rows laid out on screen have a holder; any other row throws a NullPointerException
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the rows show, in order. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        return titles;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    AudioService audio() throws Exception {
        return host.get(AudioService.class);
    }

    /** The context menu a long press on the row opens. */
    ContextMenuBuilder contextMenu(int position) {
        // Filled by the row's own context-menu handling, as a long press would fill it, without
        // showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        return menu;
    }

    static List<String> entries(ContextMenuBuilder menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        return entries;
    }

    /** Long-presses a row and chooses the context-menu entry with this text; nothing runs after. */
    void selectInContextMenu(int position, int textId) {
        ContextMenuBuilder menu = contextMenu(position);
        // The entry is found by its shown text, so the tests do not depend on menu item ids.
        int index = entries(menu).indexOf(page.getString(textId));
        assertTrue(page.getString(textId) + " not in " + entries(menu), index >= 0);
        // onContextItemSelected must return true, meaning the page handled the entry.
        assertTrue(page.onContextItemSelected(menu.getItem(index)));
    }

    /** Long-presses a row, chooses the context-menu entry with this text and lets it run. */
    void chooseInContextMenu(int position, int textId) throws Exception {
        selectInContextMenu(position, textId);
        settle();
    }

    /** Waits for the track-info dialog and returns its view. */
    View trackInfoDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
