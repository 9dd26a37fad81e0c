/*
 * Asks for track info on the first row while no tags are registered for its asset, and checks how
 * the page ends the lookup. Each parameter row gives a page and an optional toast resource. The
 * test first requires the progress dialog, then waits for whichever sign of the end that page
 * gives. After that it requires that no dialogs are left and that the toast matches.
 */
package com.mivorio.dev180329.app893586;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info of an asset track whose tags cannot be read. The template then shows the info dialog
 * with empty tags; these pages close the progress dialog (3) and show no info dialog (2), some with
 * a toast.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesUntaggedTrackInfoTest extends AudioPageTestBase {

    /** Page, and the text of its toast (0: none). */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Only Audio467689 shows a toast, with the unable_to_get_track_info text. The other two
        // pages end silently.
        return Arrays.asList(new Object[][] {
            {"Audio467689", R.string.unable_to_get_track_info}, {"Audio467694", 0}, {"Audio467025", 0}});
    }

    private final String name;
    /**
     * A string resource id, with 0 meaning no toast. Android resource ids are never 0, so 0 cannot
     * clash with a real id.
     */
    private final int toast;

    public AudioPagesUntaggedTrackInfoTest(String name, int toast) {
        this.name = name;
        this.toast = toast;
    }

    @Before
    public void setUp() throws Exception {
        open(name);
    }

    @Test
    public void trackInfoOfAnUntaggedAssetFollowsThePageRule() throws Exception {
        selectInContextMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog must appear first; otherwise the closed-dialog checks below would
        // pass trivially.
        assertNotNull(shadowOf(page).getDialogById(3));
        // Silent pages are waited on until the progress dialog closes, and toast pages until a
        // toast exists.
        waitFor(() -> toast == 0 ? shadowOf(page).getDialogById(3) == null : ShadowToast.getLatestToast() != null);
        // Toast pages must also have closed the progress dialog by the time their toast appears.
        assertNull(shadowOf(page).getDialogById(3));
        assertNull(shadowOf(page).getDialogById(2));
        // For silent pages the expected value is null, so any toast fails the test.
        assertEquals(toast == 0 ? null : page.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
