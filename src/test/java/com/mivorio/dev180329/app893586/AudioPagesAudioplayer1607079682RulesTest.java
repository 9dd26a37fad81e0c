package com.mivorio.dev180329.app893586;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mivorio.dev180329.app893586.AudioPagesAudioplayer1607079682Test.openFromHome;
import static com.mivorio.dev180329.app893586.AudioPagesAudioplayer1607079682Test.settle;
import static com.mivorio.dev180329.app893586.AudioPagesAudioplayer1607079682Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules in which pages of the fourth batch differ from the template: their context menu and
 * what they show when a track's file cannot be opened for its track info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioPagesAudioplayer1607079682RulesTest {

    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void open(String pageName) throws Exception {
        controller = openFromHome(pageName);
        page = controller.get();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        settle(host);
    }

    /** The context menu a long press on the row opens. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Asks for the track info of a row whose file is not among the app's assets. */
    private void trackInfoOfMissingFile() throws Exception {
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.ogg";
        MenuItem info = contextMenu(0).findItem(0);
        assertEquals(page.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        assertTrue(page.onContextItemSelected(info));
        settle(host);
    }

    @Test
    public void audioplayer1616054657OffersShareButNoSoundSettings() throws Exception {
        open("Audioplayer_1616054657_f8256b7656");
        ContextMenuBuilder menu = contextMenu(0);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList(page.getString(R.string.audio_context_menu_track_info),
                page.getString(R.string.audio_context_menu_share)), entries.subList(0, 2));
        assertTrue(entries.toString(), !entries.contains(page.getString(R.string.audio_context_menu_ringtone))
                && !entries.contains(page.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void audioplayer1609403967ShowsAnErrorDialogForAMissingFile() throws Exception {
        open("Audioplayer_1609403967_2827afe05c");
        trackInfoOfMissingFile();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error", text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("The file missing.ogg could not be opened\n\nCould not get the track info",
                text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void audioplayer1615653817ToastsTheMissingFile() throws Exception {
        open("Audioplayer_1615653817_73d12bc883");
        trackInfoOfMissingFile();
        assertEquals("missing.ogg", ShadowToast.getTextOfLatestToast());
    }
}
