/*
 * doInBackground turns the stream URL into its status page URL, fetches that page through read and
 * parses the line. It records ERROR_IO or ERROR_BAD_PAGE in the error field, which onPostExecute
 * then reads before it informs the listener.
 */
package com.mivorio.dev180329.app893586;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener figures from the status page of its server,
 * {@code scheme://host:port/7.html}, whose body is the Shoutcast v1 line
 * {@code current,status,peak,max,unique,bitrate,title}.
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    /** Receives the figures on the UI thread. */
    public interface DownloadListener2 {
        void onStreamInfo(StreamInfo info);

        /** The status page of the stream {@code html} failed: -1 not read, -3 not understood. */
        void onError(String html, int code);
    }

    static final int ERROR_IO = -1;
    static final int ERROR_BAD_PAGE = -3;
    private static final int TIMEOUT_MS = 5000;

    private final DownloadListener2 listener;
    private String streamUrl;
    private int error;

    public StreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            // Scheme, host and port are kept and the path is replaced, so host:8000/live becomes
            // host:8000/7.html. A URL without a port gives -1, which means the scheme's default
            // port.
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            error = ERROR_IO;
            return StreamInfo.empty();
        }
        // Tags are stripped and the split stops at seven fields, so commas in the title survive.
        // For example, 12,1,30,100,25,128,Song, Part 2 gives current 12, status 1, peak 30, max
        // 100, unique 25, bitrate 128 and the title Song, Part 2.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (values.length == 7) {
                return new StreamInfo(number(values[1]), number(values[0]), number(values[4]),
                        number(values[2]), number(values[3]), number(values[5]),
                        values[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
        } catch (NumberFormatException e) {
            // Not a status line.
        }
        // Fewer than seven fields and a non-numeric figure both end here.
        error = ERROR_BAD_PAGE;
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // On failure the listener gets onError first and then onStreamInfo with the empty value,
        // so onStreamInfo is called every time.
        if (error != 0) {
            listener.onError(streamUrl, error);
        }
        listener.onStreamInfo(info);
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        // Connecting and reading each give up after five seconds with an IOException, which
        // becomes ERROR_IO.
        connection.setReadTimeout(TIMEOUT_MS);
        // Shoutcast servers send the stream itself unless the client looks like a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any reply but 200 becomes an IOException, and so ERROR_IO.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops adding once 65536 bytes are held, which bounds the body if the server sends
            // audio after all.
            while ((n = in.read(buffer)) > 0 && out.size() < 65536) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
