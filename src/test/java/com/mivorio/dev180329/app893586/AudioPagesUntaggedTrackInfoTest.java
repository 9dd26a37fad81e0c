package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info of an asset track whose tags cannot be read. The template then shows the info dialog
 * with empty tags; Audio467689 shows a toast instead and Audio467694 only closes the progress
 * dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesUntaggedTrackInfoTest {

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
    }

    /** Opens the page from its tile and chooses "track info" in the first row's context menu. */
    private Activity askTrackInfo(String page) throws Exception {
        controller = AudioPagesAudio467676Test.openFromHome(page);
        Activity activity = controller.get();
        AudioPagesAudio467676Test.settle(host);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.findItem(0).getTitle());
        assertTrue(activity.onContextItemSelected(menu.findItem(0)));
        return activity;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AudioPagesAudio467676Test.settle(host);
            Thread.sleep(10);
        }
    }

    @Test
    public void audio467689ShowsAToastInsteadOfTheDialog() throws Exception {
        Activity page = askTrackInfo("Audio467689");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getDialogById(3));
        assertNull(shadowOf(page).getDialogById(2));
    }

    @Test
    public void audio467694OnlyClosesTheProgressDialog() throws Exception {
        Activity page = askTrackInfo("Audio467694");
        assertNotNull(shadowOf(page).getDialogById(3));
        waitFor(() -> shadowOf(page).getDialogById(3) == null);
        assertNull(shadowOf(page).getDialogById(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
