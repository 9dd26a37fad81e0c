/*
 * Binds Audio465976's playlist into its row layout through PlaylistAdapter inside a detached
 * RecyclerView, and builds each row's context menu. The test puts a cache map in
 * AudioCacheService's static registry, lays the list out by hand, and then reads the row views and
 * the menu groups back. It moves the playlist's current index and player state between passes, and
 * the rows and menus follow that shared state. tearDown clears the registry again.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Binds Audio465976's playlist into its row layout and builds a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * The application context serves for the playlist, the adapter, the views and the menu builder
     * alike.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RecyclerView list;

    @After
    public void tearDown() {
        // registerCacheMap is static, so without this the map registered in a test would still be
        // seen by later tests.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, null);
    }

    /**
     * A RecyclerView with no window binds rows only when it is measured and laid out. The fixed
     * 480 by 2000 size has to leave room for every position the test reads.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private View row(int i) {
        // findViewHolderForAdapterPosition gives null for a position that was not laid out, and
        // this line would then throw.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** @return the group ids of the row's context menu, the page's entries first */
    private List<Integer> menuGroups(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(i).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int k = 0; k < menu.size(); k++) {
            // Every entry's item id must be the row's position, whichever group it belongs to.
            assertEquals(i, menu.getItem(k).getItemId());
            groups.add(menu.getItem(k).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowTitlesMarkerAndCacheEntries() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.key = "Audio465976/playlist_9";
        // The four resource arrays give, in parallel, the file, title, description and track type
        // of each track.
        Playlist playlist = e.fromResources(app, R.array.Audio465976_track_files, R.array.Audio465976_track_titles,
                R.array.Audio465976_track_descriptions, R.array.Audio465976_track_types).build();
        String url = playlist.getUri(3);
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setDownloaded(url, true);
        // The cache map is registered under AudioService.CACHE_FILE, where the adapter looks it
        // up, so track 3 counts as downloaded.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, cache);
        final List<Integer> clicks = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                // Group 6 stands for the page's own entry, which comes first in every menu checked
                // below.
                menu.add(6, position, 0, "Track info");
            }
        }, null, R.layout.audio_list_row_audio465976);
        list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        playlist.setCurrentIndex(1);
        // With index 1 current and the state Playing, only row 1 should show the marker.
        playlist.playerState = AudioService.PlaybackState.Playing;
        layout();

        assertEquals("River Theme", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_marker).getVisibility());
        assertEquals("Available offline", ((TextView) row(3).findViewById(R.id.row_cache_state)).getText().toString());
        row(2).performClick();
        assertEquals("[2]", clicks.toString());

        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Paused;
        // The adapter only sees changes to the playlist's state when it rebinds, so it needs both
        // notifyDataSetChanged and a new layout pass.
        adapter.notifyDataSetChanged();
        layout();
        assertEquals(View.GONE, row(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals("Paused", row(0).findViewById(R.id.row_marker).getContentDescription());

        // Page entry, play from cache, reset position, delete; a paused current row: play, stop, reset.
        assertEquals("[6, 15, 18, 19]", menuGroups(3).toString());
        assertEquals("[6, 14, 17, 18]", menuGroups(0).toString());
        cache.setDownloaded(url, false);
        // The cache map is read when the menu is built, so clearing the flag changes row 3's
        // entries without a rebind.
        assertEquals("[6, 14, 11, 12]", menuGroups(3).toString());
    }
}
