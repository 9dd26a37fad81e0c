/*
 * Copies one HTTP resource to a file per queued request, on the IntentService worker thread, and
 * reports each stage as a local broadcast. Cancels are recorded in onStartCommand, which runs
 * before the request is queued, so the worker sees them in cancelTimes while an older download is
 * still running. Data goes to a .part file that is renamed over TO_PATH only after a full,
 * uncancelled read.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. A CANCEL request takes effect at once: it
 * stops the running or queued downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev180329.app893586.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev180329.app893586.extra.";
    /**
     * Limits PROGRESS broadcasts to one per 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Time of the last cancel request per URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents still go on to super and reach onHandleIntent, which returns at once for
        // them.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A newer cancel for the URI replaces the older time; with no TIMESTAMP the
                // current clock is used.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or 1200 but not by
        // one stamped 900; a request with no TIMESTAMP reads as 0, so any recorded cancel for its
        // URI stops it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L));
    }

    private void reply(String what, Intent request, String errorMessage) {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match the reply to FROM_URI, TO_PATH and
        // their own extras.
        reply.putExtras(request);
        if (errorMessage != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if ((fromUri == null) || (toPath == null)) {
            reply("ERROR", request, "no FROM_URI or TO_PATH");
            return;
        }
        // Checked before connecting, so a request cancelled while queued makes no network call.
        if (isCancelled(request)) {
            reply("CANCELLED", request, null);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is true.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply("DOWNLOADED", request, null);
            return;
        }
        reply("DOWNLOADING", request, null);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 ends in ERROR naming the code, its message and the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                reply("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                // Parameters are cut off first, so "audio/mpeg; charset=x" matches an entry
                // "AUDIO/MPEG".
                String mime = type.split(";")[0].trim();
                for (String no : unacceptable) {
                    if (no.equalsIgnoreCase(mime)) {
                        reply("ERROR", request, "unacceptable content type " + mime + ": " + fromUri);
                        return;
                    }
                }
            }
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastReport = 0;
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // A cancel seen mid-stream breaks out before the chunk just read is written.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtra(EXTRA + "FROM_URI", fromUri);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        // getContentLength is -1 when unknown, so after 5000 bytes TOTAL_BYTES
                        // reports 5000; with a length of 10000 it reports 10000.
                        progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, done));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because a break leaves a partial file, which is then dropped instead
            // of renamed.
            if (isCancelled(request)) {
                reply("CANCELLED", request, null);
            } else if (part.renameTo(target)) {
                reply("DOWNLOADED", request, null);
            } else {
                reply("ERROR", request, "cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            reply("ERROR", request, e.toString());
        } finally {
            // Runs on every exit; after a successful rename no .part is left, so this only clears
            // leftovers.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
