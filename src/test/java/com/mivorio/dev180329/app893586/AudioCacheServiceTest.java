/*
 * Robolectric tests that drive AudioCacheService against a local StreamServer serving one written
 * file, and watch it through the local broadcasts it and its helper services send. setUp writes
 * the sound, starts the server, registers a receiver that records every broadcast, and creates the
 * service with the cache file audio_cache.dat; tearDown undoes each of these. Started
 * FileDownloader, saver and loader services are built and run by hand. waitFor polls, idling the
 * main looper on each pass so that posted broadcasts and callbacks are delivered while the test
 * waits.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the extra keys the cache broadcasts and the saver and loader read, such as FILE,
     * STATUS and FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev180329.app893586.extra.";
    /**
     * Any bytes would do; the test only compares the downloaded copy with them.
     */
    private static final byte[] SOUND = "OggS a small served sound".getBytes();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private StreamServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private BroadcastReceiver receiver;
    /**
     * Filled by the receiver in the order the broadcasts arrive.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sounds = temp.newFolder("sounds");
        new File(sounds, "Page").mkdirs();
        Files.write(new File(sounds, "Page/track3.ogg").toPath(), SOUND);
        // url builds addresses from server.getPort(), so the port is read after start instead of
        // being fixed here.
        server = new StreamServer(0, sounds, "Page/track3.ogg");
        server.start();
        IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.ERROR");
        filter.addAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.LOADED");
        // The category must be listed in the filter for broadcasts sent with CATEGORY_DEFAULT to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Every test uses this cache file; tearDown clears its registered map again.
        cache.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: take this test's receivers off it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // registerCacheMap is static, so the map is dropped here to keep the next test from seeing
        // this test's cache items.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/sounds/" + path;
    }

    /** The next service the app started with this class, skipping others. */
    private Intent started(Class<? extends Service> type) {
        // Intents for other service classes are consumed and dropped during the search, so each
        // call moves further along the queue.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in all, checked before each sleep, so a condition that is never met fails
        // with the message timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void waitForState(final String key, final CacheItem.CacheState state) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getCacheItem(key).state == state;
            }
        });
    }

    private void waitForBroadcast(final String action) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i : broadcasts) {
                    // Matched by suffix over every broadcast so far, so callers pass
                    // AudioCache.broadcast.ERROR rather than ERROR to keep other actions ending
                    // that way from counting.
                    if (i.getAction().endsWith(action)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private List<String> statesOf(String key) {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps only broadcasts for this file that carry a STATUS, so the list gives the order
            // of states the item went through.
            if (key.equals(i.getStringExtra(EXTRA + "FILE")) && i.hasExtra(EXTRA + "STATUS")) {
                states.add(i.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadStoresTheServedFileAndDeleteRemovesIt() throws Exception {
        String track = url("Page/track3.ogg");
        assertTrue(cache.download(track, false, false, null));
        // Robolectric only records a started service, so the FileDownloader start that the cache
        // requested is found and run by hand with start id 1.
        Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        waitForState(track, CacheItem.CacheState.DOWNLOADED);
        // A successful download reports exactly these three states, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statesOf(track));
        // getItemPath gives the local copy, which is compared byte for byte with what the server
        // served.
        File copy = new File(cache.getItemPath(track));
        assertArrayEquals(SOUND, Files.readAllBytes(copy.toPath()));
        // A request for the copy already in the cache queues nothing and leaves no notification.
        assertTrue(cache.download(track, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A start without an action is ignored; DELETE removes the copy and makes the item READY.
        cache.onStartCommand(null, 0, 2);
        cache.onStartCommand(new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", track), 0, 3);
        waitForState(track, CacheItem.CacheState.READY);
        waitForBroadcast("DELETED");
        assertFalse(copy.exists());
        assertFalse(cache.isItemCached(track));
    }

    @Test
    public void cancelGivesCancelledAndMissingFileGivesError() throws Exception {
        String track = url("Page/track3.ogg");
        // downloadFile and cancelDownload each start FileDownloader, and both intents are taken
        // from the queue before either one runs.
        cache.downloadFile(track);
        Intent download = started(FileDownloader.class);
        cache.cancelDownload(track);
        Intent cancel = started(FileDownloader.class);
        // The cancel is delivered first with start id 1 and the download second with id 2, and the
        // item is expected to end CANCELLED with no file written.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1)
                .withIntent(download).startCommand(0, 2);
        waitForState(track, CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getItemPath(track)).exists());

        // The server has no such path, and the error message is expected to mention 404.
        String missing = url("Page/none.ogg");
        cache.downloadFile(missing);
        Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        waitForState(missing, CacheItem.CacheState.ERROR);
        waitForBroadcast("AudioCache.broadcast.ERROR");
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void loaderReadsBackWhatTheSaverWrote() throws Exception {
        // Built directly, apart from the service, with two items: a downloaded one with a path and
        // progress, and one with only an error status.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setPath("http://host/a.ogg", "/cache/a.ogg");
        map.setDownloaded("http://host/a.ogg", true);
        map.setProgress("http://host/a.ogg", 1500, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://host/b.ogg", CacheItem.CacheState.ERROR);
        // The saver finds the map by file name through this static registry.
        AudioCacheService.registerCacheMap("saved.dat", map);
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
                .putExtra(EXTRA + "FILENAME", "saved.dat")).create().startCommand(0, 1);
        waitForBroadcast("AudioCacheSaver.broadcast.SAVED");

        // Cleared before loading, so the map read back afterwards is the one the loader produced,
        // not the saved object.
        AudioCacheService.registerCacheMap("saved.dat", null);
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "saved.dat")).create().startCommand(0, 1);
        waitForBroadcast("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        // Each item is compared field by field with the original map's item.
        for (String key : new String[] {"http://host/a.ogg", "http://host/b.ogg"}) {
            CacheItem a = map.getItem(key);
            CacheItem b = loaded.getItem(key);
            assertTrue(loaded.contains(key));
            assertEquals(a.state, b.state);
            assertEquals(a.fileName, b.fileName);
            assertEquals(a.pinned, b.pinned);
            assertEquals(a.progress, b.progress);
        }
    }
}
