/*
 * Runs the track-info action on the first row after pointing that row's uri at a file that is not
 * among the assets, once per row of the parameter table. The runner builds one instance per row,
 * and the constructor keeps that row's expectations. setUp opens the page before the test edits
 * the adapter's first item, so the edit lands on the live list. Each row states both outcomes, so
 * a page that shows a toast and a dialog, or neither, fails.
 */
package com.mivorio.dev180329.app893586;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Track info of a row whose file is not among the app's assets: each page tells it by its own
 * rule, in an error dialog or in a toast naming the file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesMissingFileTrackInfoTest extends AudioPageTestBase {

    /** Page, its toast (null: none) and the message of its error dialog (null: none). */
    @Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Each row holds exactly one non-null outcome: the first page only shows the dialog, and
        // the second only shows the toast.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1609403967_2827afe05c", null, "The file missing.ogg could not be opened\n\nCould not get the track info"},
            {"Audioplayer_1615653817_73d12bc883", "missing.ogg", null}});
    }

    /**
     * Page name as it appears in the test's display name, and the value passed to open().
     */
    private final String name;
    /**
     * Expected toast text, which is the bare uri set by the test when present.
     */
    private final String toast;
    /**
     * Expected dialog message: it names the file, then a blank line, then the failure line.
     */
    private final String error;

    public AudioPagesMissingFileTrackInfoTest(String name, String toast, String error) {
        this.name = name;
        this.toast = toast;
        this.error = error;
    }

    @Before
    public void setUp() throws Exception {
        open(name);
    }

    @Test
    public void trackInfoOfAMissingFileFollowsThePageRule() throws Exception {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.ogg";
        // The uri is changed on the adapter's own item and not in the resources, so only this row
        // and this run see the missing file.
        chooseInContextMenu(0, R.string.audio_context_menu_track_info);
        // A null expectation passes only when no toast text was recorded, so the dialog page must
        // not also toast.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        if (error != null) {
            // The dialog page's checks run only for a non-null error. The title is read through
            // appcompat's alertTitle id, so the dialog has to be an appcompat alert dialog.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Error", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
            assertEquals(error, text(dialog, android.R.id.message));
        }
    }
}
