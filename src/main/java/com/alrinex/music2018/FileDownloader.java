/*
 * Runs each HTTP download on its own Download thread, tracked by url in a concurrent map so a
 * later cancel intent can find it. The thread checks the status code and content type, announces
 * DOWNLOADING, copies the body in 8 KB chunks, then announces DOWNLOADED. Any IOException,
 * including the one a cancel causes, deletes the target and ends in CANCELLED or ERROR.
 */
package com.alrinex.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, each on a thread of its own, and reports
 * with FileDownloader.broadcast.DOWNLOADING, DOWNLOADED, ERROR or CANCELLED. An intent with
 * action.CANCEL stops the running download of its EXTRA_FROM_URI. The target file is always
 * written afresh; a refused, failed or cancelled transfer leaves no file.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.alrinex.music2018.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.alrinex.music2018.FileDownloader.broadcast.";

    /**
     * This map is concurrent because the main thread adds and cancels entries while worker threads
     * remove their own.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(uri);
            if (download != null) download.cancel();
        } else if (uri != null) {
            Download download = new Download(intent);
            downloads.put(uri, download);
            download.start();
        }
        return START_NOT_STICKY;
    }

    private class Download extends Thread {
        final String uri;
        final String path;
        final String accept;
        final boolean autoplay;
        final ArrayList<String> unacceptable;
        /**
         * These fields are volatile so the worker sees a cancel from the main thread, and cancel
         * sees the connection the worker opened.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent intent) {
            uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            accept = intent.getStringExtra("com.alrinex.music2018.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            unacceptable = intent.getStringArrayListExtra("com.alrinex.music2018.extra.UNACCEPTABLE_MIME_TYPES");
        }

        void cancel() {
            cancelled = true;
            // The connection is read once into a local so the null check and disconnect see the
            // same object. Disconnecting makes a blocked read throw, which the worker treats as
            // cancellation.
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            File out = new File(path);
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Integer division keeps only the class of the code. For example, 404 / 100 = 4
                // gives "HTTP 404 Not Found", while any 2xx code passes.
                if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                // Only the media type is compared, so "text/html; charset=utf-8" becomes
                // "text/html". A response without a Content-Type is accepted.
                if (type != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                sendBroadcast(report("DOWNLOADING").putExtra(AudioCacheService.EXTRA_TO_PATH, path));
                try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel stops the copy at the next
                    // chunk even without a disconnect.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) os.write(buffer, 0, n);
                }
                // A cancel that ended the loop without an exception is sent into the catch, so the
                // partial file is deleted in that case too.
                if (cancelled) throw new IOException("cancelled");
                sendBroadcast(report("DOWNLOADED").putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
            } catch (IOException e) {
                // Deletes whatever is at the path, including a file left from an earlier download
                // when the request fails before writing.
                out.delete();
                if (cancelled) sendBroadcast(report("CANCELLED"));
                else sendBroadcast(report("ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
            } finally {
                // The two-argument remove drops the entry only if it still maps to this thread.
                downloads.remove(uri, this);
                if (connection != null) connection.disconnect();
            }
        }

        private Intent report(String event) {
            // The action is the BROADCAST prefix plus the event name, and the url travels as an
            // extra.
            Intent broadcast = new Intent(BROADCAST + event);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            return broadcast;
        }
    }
}
