package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track-info rules in which pages of the second batch differ from the template: Audio467034 puts
 * the artist into the title and lists genre and year under it; Audio467025 shows nothing for a
 * file without tags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPages467025RulesTest {

    private ServiceHost host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    /**
     * Opens the page from its tile, asks for the track info of its first (asset) track and waits
     * until the lookup has removed the progress dialog (3).
     *
     * @return the track-info dialog (2), or null when the page opened none
     */
    private Dialog trackInfoOfFirstTrack(Class<? extends Activity> type, String label) throws Exception {
        controller = AudioPages467025Test.openFromHome(type, label);
        host.run();
        Activity page = controller.get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(page.getString(R.string.audio_context_menu_track_info))) {
                assertTrue(page.onContextItemSelected(menu.getItem(i)));
            }
        }
        assertNotNull(shadowOf(page).getDialogById(3));
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(page).getDialogById(3) != null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return shadowOf(page).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio467034TitlesTheTrackWithItsArtistAndListsGenreAndYear() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Theme");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");

        Dialog dialog = trackInfoOfFirstTrack(Audio467034.class, "Audio 467034");
        assertEquals("Sample Voice - Evening Theme", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Samples", text(dialog, R.id.album_text));
        assertEquals("Genre: Speech\nYear: 2024", text(dialog, R.id.shoutcast_text).trim());
    }

    @Test
    public void audio467025ShowsNoTrackInfoForAFileWithoutTags() throws Exception {
        assertNull(trackInfoOfFirstTrack(Audio467025.class, "Audio 467025"));
    }
}
