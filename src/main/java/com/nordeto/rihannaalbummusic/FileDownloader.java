/*
 * Queues each start request on one worker thread, which streams the URL's body to disk, while the
 * main thread counts the unfinished requests and stops the service when the count falls to zero.
 * The downloads map, shared by both threads, links each URI to the cancel flag its worker polls. A
 * CANCEL request sets that flag, and the worker then deletes its part file and reports. Every
 * broadcast is built by message, which copies the request's URI, path and cache file name into it.
 */
package com.nordeto.rihannaalbummusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

// Service that downloads FROM_URI to TO_PATH, one download at a time, and reports each step
// through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, all with
// FROM_URI, TO_PATH and the AUDIO_CACHE_FILENAME of the request. Its CANCEL action stops a
// queued or running download of FROM_URI.

public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.nordeto.rihannaalbummusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nordeto.rihannaalbummusic.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.nordeto.rihannaalbummusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.nordeto.rihannaalbummusic.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.nordeto.rihannaalbummusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nordeto.rihannaalbummusic.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.nordeto.rihannaalbummusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.nordeto.rihannaalbummusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.nordeto.rihannaalbummusic.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.nordeto.rihannaalbummusic.extra.ERROR_MESSAGE";
    /**
     * Minimum gap in uptime milliseconds between PROGRESS broadcasts while copying; one more is
     * sent once the copy ends, unless it was cancelled.
     */
    private static final long PROGRESS_INTERVAL = 500;

    // the cancel flags of the queued and running downloads by URI
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<String, AtomicBoolean>();
    /**
     * A single thread runs the downloads one after another in start order, so a second request
     * waits until the first ends.
     */
    private ExecutorService executor;
    /**
     * Main-looper handler that moves the decrement of running back to the main thread, where
     * onStartCommand also reads it.
     */
    private Handler handler;
    // downloads not finished yet, counted on the main thread
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but neither interrupts the running one nor drops those
        // already queued.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A null URI or one with no entry leaves every flag untouched.
            AtomicBoolean cancelled = (fromUri != null) ? downloads.get(fromUri) : null;
            if (cancelled != null) {
                cancelled.set(true);
            }
            // With nothing pending, this start is closed by its own id; stopSelf(startId) is
            // ignored if a later start has already arrived.
            if (running == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        // queue the download; the service stops when the last one ends
        final AtomicBoolean cancelled = new AtomicBoolean();
        // A second request for the same URI replaces the first one's flag here, so a later CANCEL
        // reaches only the newest. ConcurrentHashMap throws NullPointerException for a null
        // FROM_URI.
        downloads.put(fromUri, cancelled);
        // Counted on the main thread before queuing, so the count cannot reach zero between
        // queuing and the start of the run.
        running++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, cancelled);
                // The two-argument remove drops the entry only while it still holds this request's
                // flag, so a newer request for the same URI keeps its own.
                downloads.remove(fromUri, cancelled);
                // Every increment also happens on the main thread, so running reaches zero here
                // only when nothing is queued, and the plain stopSelf() runs only when the service
                // is idle.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        running--;
                        if (running == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        // If the process is killed, queued requests are not delivered again.
        return START_NOT_STICKY;
    }

    // Downloads into a part file next to TO_PATH and renames it when complete, so a failed or
    // cancelled download leaves no file and keeps the one that was there.
    private void download(Intent request, AtomicBoolean cancelled) {
        // A request cancelled while still queued reports CANCELLED with no DOWNLOADING and no
        // connection.
        if (cancelled.get()) {
            send(message("CANCELLED", request));
            return;
        }
        send(message("DOWNLOADING", request));

        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Example: a TO_PATH of /cache/a.mp3 is written as /cache/a.mp3.part.
        File part = new File(file.getPath() + ".part");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    // getResponseCode sends the request; a status outside 200 to 299, such as 404,
                    // becomes an ERROR whose reason is "404 " plus the server's message, and no
                    // file is written.
                    int code = http.getResponseCode();
                    if ((code < 200) || (code > 299)) {
                        sendError(request, code + " " + http.getResponseMessage());
                        return;
                    }
                }

                // refuse the unacceptable types
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if ((type != null) && (unacceptable != null)) {
                    // Only the media type is compared: "Text/HTML; charset=UTF-8" becomes
                    // "text/html", so list entries must be lower case and carry no parameters.
                    String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptable.contains(mimeType)) {
                        sendError(request, mimeType);
                        return;
                    }
                }

                // copy the body, reporting the progress
                // an unknown length is sent as 0, which shows no progress bar
                long total = Math.max(0, connection.getContentLength());
                long done = 0;
                long lastProgress = SystemClock.uptimeMillis();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // The flag is checked after each read, so a cancel takes effect within one
                        // buffer of at most 8192 bytes, though a read that blocks delays it.
                        if (cancelled.get()) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Example: with a chunk every 100 ms, a PROGRESS goes out about every
                        // fifth chunk, once 500 ms have passed.
                        if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = SystemClock.uptimeMillis();
                            sendProgress(request, done, total);
                        }
                    }
                } finally {
                    // Both streams are closed even when a read or write throws; the IOException
                    // then reaches the outer catch, which deletes the part file.
                    out.close();
                    in.close();
                }
                // The check comes after the streams are closed, so the part file is closed before
                // it is deleted.
                if (cancelled.get()) {
                    part.delete();
                    send(message("CANCELLED", request));
                    return;
                }
                sendProgress(request, done, total);
                // A failed rename deletes the part file and reports ERROR with the target path as
                // its reason.
                if (!part.renameTo(file)) {
                    part.delete();
                    sendError(request, file.getPath());
                    return;
                }
            } finally {
                // disconnect runs on every exit from the try, including the early returns for a
                // bad status or type.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        } catch (IOException e) {
            // A malformed URL, a failed connection and a failed read or write all end here, with
            // the exception's toString as the reason.
            part.delete();
            sendError(request, e.toString());
            return;
        }

        // the file is in: echo the auto play request
        Intent msg = message("DOWNLOADED", request);
        // The auto play extras are added only to DOWNLOADED; the flag is false when the request
        // carried none.
        msg.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            msg.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        send(msg);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent msg = message("PROGRESS", request);
        msg.putExtra(EXTRA_PROGRESS_BYTES, done);
        msg.putExtra(EXTRA_TOTAL_BYTES, total);
        send(msg);
    }

    private void sendError(Intent request, String reason) {
        Intent msg = message("ERROR", request);
        // The text is R.string.unable_to_download formatted with the URI and then the reason.
        msg.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, request.getStringExtra(EXTRA_FROM_URI), reason));
        send(msg);
    }

    private Intent message(String name, Intent request) {
        // The action is BROADCAST plus the event name, such as BROADCAST + "PROGRESS"; receivers
        // match on that action and the default category.
        Intent msg = new Intent(BROADCAST + name);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        msg.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        msg.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return msg;
    }

    private void send(Intent msg) {
        // Local broadcasts stay inside this app's process and reach their receivers on the main
        // thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
