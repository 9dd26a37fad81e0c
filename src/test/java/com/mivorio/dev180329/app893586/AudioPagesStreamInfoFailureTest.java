/*
 * Sets the first row to a live stream whose status page cannot be reached, asks for track info
 * twice, and checks that the second answer needs no new lookup. The parameter row picks one of two
 * first outcomes: the info dialog titled from the playlist, or a closed progress dialog with no
 * info dialog. In both cases the second request must show the title after a single main-looper
 * pass. The order matters, since the failure has to be recorded by the first request before the
 * second request can skip the lookup.
 */
package com.mivorio.dev180329.app893586;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info of a live stream whose status page cannot be reached: each page shows the track's
 * title or, by its own rule, closes the progress and shows nothing; the failed stream is
 * remembered, so the next request shows its title at once.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesStreamInfoFailureTest extends AudioPageTestBase {

    /** Page, and whether it shows the track's title when the lookup fails. */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Only Audioplayer_1635691358_44c9b47cfa shows nothing on the first failure; every other
        // page falls back to the playlist title.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1616225217_e33cf93d6f", true}, {"Audioplayer_1616225431_111c83936c", true},
            {"Audioplayer_1625847743_e06d360486", true}, {"Audioplayer_1628319748_8851dd1022", true},
            {"Audioplayer_1635691358_44c9b47cfa", false}, {"Audioplayer_1635691395_c596a3664b", true}});
    }

    private final String name;
    /**
     * True when the first failed lookup still opens the info dialog with the track's playlist
     * title.
     */
    private final boolean titleOnFailure;

    public AudioPagesStreamInfoFailureTest(String name, boolean titleOnFailure) {
        this.name = name;
        this.titleOnFailure = titleOnFailure;
    }

    @Before
    public void setUp() throws Exception {
        open(name);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        // The STREAM type sends track info down the live-stream path instead of the tag reader.
        item.type = AudioItem.TrackType.STREAM;
        // A local address with a port where no status page answers, so the lookup fails without
        // any outside network.
        item.uri = "http://localhost:1/stream";
        selectInContextMenu(0, R.string.audio_context_menu_track_info);
        if (titleOnFailure) {
            assertEquals(trackTitles().get(0), text(trackInfoDialog(), R.id.title_text));
        } else {
            // Waiting for the progress dialog (3) to close shows that the failed lookup has ended.
            // Only after that does the missing info dialog (2) mean "shows nothing" and not "not
            // yet".
            waitFor(() -> shadowOf(page).getDialogById(3) == null);
            assertNull(shadowOf(page).getDialogById(2));
        }
        // Clears the recorded dialogs, so the latest dialog read below can only come from the
        // second request.
        ShadowDialog.reset();
        selectInContextMenu(0, R.string.audio_context_menu_track_info);
        // Only queued main-thread work runs here, with no waitFor. The title must appear without
        // another status-page request, which is what shows that the failed stream is remembered.
        shadowOf(getMainLooper()).idle();
        assertEquals(trackTitles().get(0), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
