/*
 * Tests the background info tasks against local sources. StreamInfoTask queries a StreamServer or
 * a bare JDK HttpServer for a stream URL. AssetInfoTask reads tags that Robolectric's metadata
 * retriever was given for a file descriptor. Both listeners append to the one results list, which
 * await fills by running the main looper until the expected count arrives. Servers started in a
 * test are stopped after it.
 */
package com.mivorio.dev180329.app893586;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stream infos, error strings and track infos, in order of arrival, across every await in a
     * test.
     */
    private final List<Object> results = new ArrayList<>();
    private StreamServer server;
    private HttpServer page;

    private final StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // An error is recorded as the text and the code with a space between, which the tests
            // compare as one string.
            results.add(html + " " + code);
        }
    };

    @After
    public void stopServers() {
        if (server != null) server.stop();
        // server.stop may run a second time when a test has already stopped it.
        if (page != null) page.stop(0);
    }

    @Test
    public void streamInfoHasTheFiguresTheServerCounts() throws Exception {
        // 20000 zero bytes under a name with a comma and a space. The reported song title must
        // come back unchanged.
        Files.write(folder.newFile("live, now.ogg").toPath(), new byte[20000]);
        // Port 0 lets the server choose a free port, which getPort reports.
        server = new StreamServer(0, folder.getRoot(), "live, now.ogg");
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/stream";
        HttpURLConnection connection = (HttpURLConnection) new URL(stream).openConnection();
        InputStream in = connection.getInputStream();
        // The listener connection is open and has received data before the task runs, so the
        // counts include it.
        assertTrue(in.read(new byte[100]) > 0);
        assertEquals("64", connection.getHeaderField("icy-br"));

        new StreamInfoTask(listener).execute(stream);
        StreamInfo info = (StreamInfo) await(1).get(0);
        // The listener disconnects only after the result arrives, so it is still counted during
        // the query.
        connection.disconnect();

        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        // The peak is only required to be at least the one current listener.
        assertTrue(info.peakListeners >= 1);
        assertEquals(1, info.uniqueListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(64, info.bitrate);
        assertEquals("live, now.ogg", info.getSongTitle());
    }

    @Test
    public void serverDownReportsMinusOneThenEmpty() throws Exception {
        server = new StreamServer(0, folder.getRoot());
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/stream";
        // The server is stopped before the task runs, so the connection fails. The task reports
        // code -1 with the URL and then an empty StreamInfo, in that order.
        server.stop();

        new StreamInfoTask(listener).execute(stream);

        assertEquals(Arrays.asList(stream + " -1", StreamInfo.empty()), await(2));
    }

    @Test
    public void pageThatIsNoStatusLineReportsMinusThree() throws Exception {
        // The server binds to loopback on a free port, which the URL then reaches as localhost.
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The task asks the stream's host for /7.html. An HTML body with no status line makes it
        // report -3 and then an empty StreamInfo.
        page.createContext("/7.html", exchange -> {
            byte[] body = "<html>not a status</html>".getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String stream = "http://localhost:" + page.getAddress().getPort() + "/stream";

        new StreamInfoTask(listener).execute(stream);

        assertEquals(Arrays.asList(stream + " -3", StreamInfo.empty()), await(2));
    }

    @Test
    public void assetInfoHasTheRetrieversTagsOrNull() throws Exception {
        AssetFileDescriptor tagged = open("tagged.ogg");
        // The shadow retriever keys metadata by the descriptor, offset and length, so this source
        // must match what AssetInfoTask hands the retriever.
        DataSource source = DataSource.toDataSource(
                tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        };

        new AssetInfoTask(callback).execute(tagged);
        TrackInfo info = (TrackInfo) await(1).get(0);
        // No metadata was added for plain.ogg, so its callback gets null, which is the second
        // entry in results.
        new AssetInfoTask(callback).execute(open("plain.ogg"));

        assertEquals("Ann Songs 2019", info.artist + " " + info.album + " " + info.year);
        assertNull(await(2).get(1));
    }

    private AssetFileDescriptor open(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers the whole 64-byte file, from offset 0 to its length.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    /** Runs the main looper until the tasks have delivered {@code count} results. */
    private List<Object> await(int count) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds and runs the main looper, where task results are
        // posted. The exact-count check also fails when too many results came. The returned list
        // is the shared one, so indexes count across earlier awaits.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
        return results;
    }
}
