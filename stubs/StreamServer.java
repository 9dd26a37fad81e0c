/*
 * A small stand-in for the app's stream/file server, for running on this machine (plain JDK, no
 * dependencies). It listens on the loopback address only:
 *   GET /sounds/<path>  the file <soundsDir>/<path> (404 when absent)
 *   GET /stream         one sound file sent over and over as a live stream while the client listens
 *   GET /7.html         the stream's status line, Shoutcast v1 style:
 *                       current,status,peak,max,unique,bitrate,title
 * Start:  java stubs/StreamServer.java [port] [soundsDir] [streamFile]
 * (defaults 8765, src/main/assets, Audio465976/playlist_9/track1.ogg, the stream file being relative
 * to soundsDir). System properties streamserver.maxListeners (32), streamserver.bitrate (kbit/s, 64)
 * and streamserver.title (the stream file's name) change the other settings.
 */
package com.mivorio.dev180329.app893586;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves sound files, one looping live stream and the stream's status page, counting listeners.
 */
public class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SOUNDS_DIR = "src/main/assets";
    public static final String DEFAULT_STREAM_FILE = "Audio465976/playlist_9/track1.ogg";

    private final int requestedPort;
    private final File soundsDir;
    private final String streamFile;
    private final int maxListeners = Integer.getInteger("streamserver.maxListeners", 32);
    private final int bitrate = Integer.getInteger("streamserver.bitrate", 64);
    private final String title;

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = Collections.synchronizedSet(new HashSet<String>());

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public StreamServer(int port, File soundsDir) {
        this(port, soundsDir, DEFAULT_STREAM_FILE);
    }

    /** Port 0 picks a free port; streamFile is relative to soundsDir. */
    public StreamServer(int port, File soundsDir, String streamFile) {
        this.requestedPort = port;
        this.soundsDir = soundsDir;
        this.streamFile = streamFile;
        this.title = System.getProperty("streamserver.title", new File(streamFile).getName());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stream-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/sounds/", guarded(this::serveFile, true));
        server.createContext("/stream", guarded(this::serveStream, false));
        server.createContext("/7.html", guarded(this::serveStatus, false));
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Answers 405 to anything but GET (and HEAD if allowed), and always closes the exchange. */
    private static HttpHandler guarded(Handler handler, boolean allowHead) {
        return exchange -> {
            try {
                String method = exchange.getRequestMethod();
                if (method.equals("GET") || (allowHead && method.equals("HEAD"))) {
                    handler.handle(exchange);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } finally {
                exchange.close();
            }
        };
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sounds/".length());
        File root = soundsDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the stream file in a loop at the bitrate setting until the client goes away. */
    private void serveStream(HttpExchange exchange) throws IOException {
        File file = new File(soundsDir, streamFile);
        if (!file.isFile() || file.length() == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (currentListeners.incrementAndGet() > maxListeners) {
            currentListeners.decrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            return;
        }
        try {
            peakListeners.accumulateAndGet(currentListeners.get(), Math::max);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(512, bitrate * 1000 / 8 / 4);
            byte[] buffer = new byte[chunk];
            OutputStream out = exchange.getResponseBody();
            while (running) {
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while (running && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The listener has gone.
        } finally {
            currentListeners.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The last field is a fixed title, either the streamserver.title property or the stream
        // file's name, and the status field is only the running flag. A Shoutcast v1 server's
        // 7.html instead reports the song now playing and whether a source is connected.
        String line = currentListeners.get() + "," + (running ? 1 : 0) + "," + peakListeners.get() + ","
                + maxListeners + "," + listenerAddresses.size() + "," + bitrate + ","
                + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : DEFAULT_SOUNDS_DIR);
        String stream = args.length > 2 ? args[2] : DEFAULT_STREAM_FILE;
        StreamServer server = new StreamServer(port, dir, stream);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Serving " + dir + " on http://localhost:" + server.getPort()
                + "/sounds/, the stream " + stream + " on /stream, its status on /7.html");
    }
}
