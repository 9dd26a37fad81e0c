/*
 * Holds one-off checks for single pages whose track-info dialog or context menu follows a rule
 * that no other page shares. Each test opens its page itself, because the pages differ. The tag
 * test registers fake metadata before it opens the menu, and then follows the page's progress
 * dialog (3) to its info dialog (2).
 */
package com.mivorio.dev180329.app893586;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules in which a single audio page differs from the template: what its track-info dialog shows
 * and what its context menu offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesRulesTest extends AudioPageTestBase {

    @Test
    public void audio467034TitlesTheTrackWithItsArtistAndListsGenreAndYear() throws Exception {
        open("Audio467034");
        // Every file descriptor the page hands to the metadata retriever resolves to the key
        // "asset". The metadata registered below is found whichever asset row 0 uses, as long as
        // the transform is in place before the menu action.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Theme");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");

        // Row 0 is used; selectInContextMenu is the base class's helper for choosing the
        // track-info entry.
        selectInContextMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog has to be up right after the choice. Without this check, a page that
        // skipped it would still pass the wait below.
        assertNotNull(shadowOf(page).getDialogById(3));
        // The progress dialog is dismissed once the tag lookup is over, so the info dialog can be
        // read safely after this.
        waitFor(() -> shadowOf(page).getDialogById(3) == null);
        View dialog = shadowOf(page).getDialogById(2).getWindow().getDecorView();
        // The artist and title tags are joined as "artist - title" into one line, which is why the
        // separate artist view below must be GONE.
        assertEquals("Sample Voice - Evening Theme", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Samples", text(dialog, R.id.album_text));
        // Genre and year share the shoutcast_text view as "Genre: x" and "Year: y" lines. trim()
        // drops surrounding whitespace so that only those two lines are compared.
        assertEquals("Genre: Speech\nYear: 2024", text(dialog, R.id.shoutcast_text).trim());
    }

    @Test
    public void audioplayer1616054657OffersShareButNoSoundSettings() throws Exception {
        open("Audioplayer_1616054657_f8256b7656");
        // Lists the entry titles of row 0's context menu in their shown order.
        List<String> entries = entries(contextMenu(0));
        // Order matters: track info must come first and share second. Any entries after the first
        // two are not checked here.
        assertEquals(Arrays.asList(page.getString(R.string.audio_context_menu_track_info),
                page.getString(R.string.audio_context_menu_share)), entries.subList(0, 2));
        // The full entry list is the failure message, so a stray ringtone or alarm entry shows up
        // in the report.
        assertFalse(entries.toString(), entries.contains(page.getString(R.string.audio_context_menu_ringtone))
                || entries.contains(page.getString(R.string.audio_context_menu_alarm_sound)));
    }
}
