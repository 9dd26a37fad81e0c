/*
 * Robolectric runs this test once per row of pages(): each run opens its page, tags the asset
 * through the shadowed metadata retriever, opens the first track's info dialog from the context
 * menu, and checks the dialog's title and artist against the row. Since the tags are in place
 * before the dialog opens, the row alone decides which title the dialog shows and whether the
 * artist line is visible.
 */
package com.mivorio.dev180329.app893586;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev180329.app893586.AudioPagesTaggedTrackInfoTest.Title.PLAYLIST;
import static com.mivorio.dev180329.app893586.AudioPagesTaggedTrackInfoTest.Title.TAG;
import static org.junit.Assert.assertEquals;

/**
 * Track info of an asset track whose file is tagged with a title and an artist: each page titles
 * the dialog by its own rule with the tag's title or the playlist's, and shows the artist or no
 * tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesTaggedTrackInfoTest extends AudioPageTestBase {

    /** Where a page takes the dialog's title from. */
    enum Title { TAG, PLAYLIST }

    /** Page, the source of its dialog's title and whether the dialog shows the artist. */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Each row is the page name, where its dialog title comes from, and whether the artist
        // shows. For example, Audio467020 expects the playlist's first title and a hidden artist,
        // while Audioplayer_1602258013_afd05d21ac expects "Tagged Title" with the artist hidden.
        return Arrays.asList(new Object[][] {
            {"Audio465978", TAG, true}, {"Audio465980", PLAYLIST, true}, {"Audio465982", PLAYLIST, true},
            {"Audio465986", TAG, true}, {"Audio465997", PLAYLIST, true}, {"Audio466010", TAG, true},
            {"Audio466018", TAG, true},
            {"Audio466024", TAG, true}, {"Audio466033", TAG, true}, {"Audio467014", TAG, true},
            {"Audio467020", PLAYLIST, false}, {"Audio467023", TAG, true}, {"Audio467024", TAG, true},
            {"Audio467697", PLAYLIST, true}, {"Audio467702", TAG, true}, {"Audio467704", TAG, true},
            {"Audio467705", TAG, true}, {"Audio467709", PLAYLIST, false}, {"Audio467711", TAG, true},
            {"Audio514026", TAG, true},
            {"Audio514028", PLAYLIST, true}, {"Audioplayer_1602258013_afd05d21ac", TAG, false},
            {"Audioplayer_1602258284_5f27240963", TAG, true}, {"Audioplayer_1603899384_d99a2f4435", PLAYLIST, true},
            {"Audioplayer_1603899587_44413f7eb9", PLAYLIST, true}, {"Audioplayer_1607079627_1ccdc034b8", TAG, true},
            {"Audioplayer_1616225217_e33cf93d6f", TAG, true}, {"Audioplayer_1616225431_111c83936c", PLAYLIST, true},
            {"Audioplayer_1625847743_e06d360486", TAG, true}, {"Audioplayer_1628319748_8851dd1022", PLAYLIST, true},
            {"Audioplayer_1635691358_44c9b47cfa", TAG, true}, {"Audioplayer_1635691395_c596a3664b", PLAYLIST, true}});
    }

    /**
     * Filled from one row by the constructor, which the runner calls with the three values of that
     * row in order.
     */
    private final String name;
    private final Title title;
    private final boolean artist;

    public AudioPagesTaggedTrackInfoTest(String name, Title title, boolean artist) {
        this.name = name;
        this.title = title;
        this.artist = artist;
    }

    @Before
    public void setUp() throws Exception {
        // Each parameterized run opens only its own page, so rows do not share state.
        open(name);
    }

    @Test
    public void trackInfoOfATaggedAssetFollowsThePageRule() throws Exception {
        // The host knows the tags of the page's asset file by its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every descriptor to the same "asset" key, so these tags apply to
        // whichever asset file descriptor the page hands the retriever.
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Voice");

        // Position 0 is the track whose info the assertions check, and trackTitles().get(0) is
        // compared with it.
        selectInContextMenu(0, R.string.audio_context_menu_track_info);
        View dialog = trackInfoDialog();
        // TAG rows expect the file's tag; PLAYLIST rows expect the first entry of the page's own
        // title list, even though the file carries a tag.
        assertEquals(title == TAG ? "Tagged Title" : trackTitles().get(0), text(dialog, R.id.title_text));
        if (artist) {
            assertEquals("Sample Voice", text(dialog, R.id.artist_text));
        } else {
            // A page that shows no tags hides the artist view (GONE) rather than leaving it empty,
            // so the text is not checked.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
    }
}
