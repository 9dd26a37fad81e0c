/*
 * Opens every audio page by name through the base class and checks three things: the action-bar
 * title, the track list, and that tapping the second row starts playback and fills the now-playing
 * title. The runner builds one instance per page name, and setUp opens the page before the test
 * reads it. The test then depends on the base helpers: resource() for the expected title,
 * trackTitles() and rowTitles() for the list, and settle() and audio() for playback.
 */
package com.mivorio.dev180329.app893586;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Every audio page but the template (see Audio465976Test), opened from its tile on the home screen
 * with the real services: the page shows its title, lists its tracks and plays a tapped one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesTest extends AudioPageTestBase {

    @Parameters(name = "{0}")
    public static List<String> pages() {
        // One entry per page, each passed as the constructor's only argument. A name missing from
        // this list is not exercised by this test.
        return Arrays.asList(
            "Audio465978", "Audio465980", "Audio465982", "Audio465986", "Audio465997", "Audio466010", "Audio466018",
            "Audio466024", "Audio466033", "Audio467014", "Audio467020", "Audio467023", "Audio467024",
            "Audio467025", "Audio467034", "Audio467035", "Audio467056", "Audio467450", "Audio467457", "Audio467458",
            "Audio467676", "Audio467678", "Audio467684", "Audio467686", "Audio467689", "Audio467694",
            "Audio467697", "Audio467702", "Audio467704", "Audio467705", "Audio467709", "Audio467711", "Audio514026",
            "Audio514028", "Audioplayer_1602258013_afd05d21ac", "Audioplayer_1602258284_5f27240963",
            "Audioplayer_1603899384_d99a2f4435", "Audioplayer_1603899587_44413f7eb9", "Audioplayer_1607079627_1ccdc034b8",
            "Audioplayer_1607079682_88f66116e7", "Audioplayer_1609403967_2827afe05c", "Audioplayer_1611994754_349d1e52c6",
            "Audioplayer_1615653817_73d12bc883", "Audioplayer_1616054657_f8256b7656", "Audioplayer_1616225128_96bbfc4cd0",
            "Audioplayer_1616225217_e33cf93d6f", "Audioplayer_1616225431_111c83936c", "Audioplayer_1625847743_e06d360486",
            "Audioplayer_1628319748_8851dd1022", "Audioplayer_1635691358_44c9b47cfa", "Audioplayer_1635691395_c596a3664b");
    }

    private final String name;

    public AudioPagesTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        open(name);
    }

    @Test
    public void tileOpensThePageWhichListsItsTracksAndPlaysATappedOne() throws Exception {
        // The expected title is the string resource found through resource() with type "string"
        // and the name "_activity_title". String.valueOf turns a null action-bar title into "null"
        // rather than throwing.
        assertEquals(app.getString(resource("string", "_activity_title")), String.valueOf(page.getSupportActionBar().getTitle()));
        // The row titles have to equal the page's track titles in both content and order.
        assertEquals(trackTitles(), rowTitles());

        // Row 1 is tapped instead of row 0, so a page that always plays the first track fails the
        // title check below.
        row(1).performClick();
        // Lets the service prepare and start before its state is read.
        settle();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        // The now-playing view must name the tapped track, index 1 of trackTitles().
        assertEquals(trackTitles().get(1), text(page.getWindow().getDecorView(), R.id.track_title));
    }
}
