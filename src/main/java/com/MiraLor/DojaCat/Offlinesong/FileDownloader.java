/*
 * An IntentService handles one download intent at a time on its worker thread, while
 * onStartCommand runs on the main thread first. That lets a CANCEL mark its URI in the shared
 * cancelled set before it waits in the queue, so the running download sees it. A download checks
 * for a cancel, connects, rejects non-2xx statuses and listed MIME types, then broadcasts
 * DOWNLOADING. It streams to TO_PATH with PROGRESS every 64 KiB and checks the length. It ends
 * with a final PROGRESS and DOWNLOADED. Any IOException deletes the file and broadcasts ERROR.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR on the local broadcast manager. Every broadcast carries
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of its request.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.MiraLor.DojaCat.Offlinesong.FileDownloader.action.CANCEL";
    /**
     * Bytes read between two PROGRESS broadcasts.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * URIs whose cancel has arrived. onStartCommand adds them at once, so a running download sees
     * its cancel between two reads; the CANCEL intent's own turn in the queue drops it again.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, before the CANCEL intent is queued behind the download it
            // targets, which is why the set is synchronized.
            cancelled.add(intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI"));
        }

        // super queues every intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was sent for has ended, or was cancelled before it started
            cancelled.remove(fromUri);
            return;
        }

        File file = new File(intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH"));
        HttpURLConnection connection = null;

        try {
            // Catches a cancel that arrived while this intent was still queued, before any
            // connection is opened. remove also consumes the mark, so the CANCEL intent's later
            // turn finds nothing.
            if (cancelled.remove(fromUri)) {
                broadcast("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.ACCEPT_HEADER"));

            // The request is actually sent here, not by openConnection.
            int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class. For example, 200 and 206 give 2 and
            // pass, while 304 or 404 give 3 or 4 and end in ERROR through the catch.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }

            String mimeType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.MiraLor.DojaCat.Offlinesong.extra.UNACCEPTABLE_MIME_TYPES");
            // The Content-Type is cut at its first ';', trimmed and lowercased. For example,
            // "Text/HTML; charset=UTF-8" is looked up as "text/html", so list entries match only
            // if written in lowercase.
            if (mimeType != null && unacceptable != null
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }

            // -1 when the server sends no length or one above int range. That -1 is passed on as
            // TOTAL_BYTES and disables the truncation check below.
            long totalBytes = connection.getContentLength();
            broadcast("DOWNLOADING", intent);

            InputStream in = connection.getInputStream();
            // Creates or truncates the file at TO_PATH. From here on, every failure path deletes
            // it.
            OutputStream out = new FileOutputStream(file);
            long progressBytes = 0;
            long reportedBytes = 0;

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) >= 0) {
                    // Cancel is only seen between reads, so a read blocked on the network delays
                    // it until data arrives or the 30 s read timeout fires. The finally closes out
                    // a second time, which FileOutputStream ignores.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // Reports once at least 64 KiB has accumulated since the last report. With
                    // full 8192-byte reads, the first PROGRESS comes after the eighth read, at
                    // 65536 bytes.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = progressBytes;
                        broadcast(progressIntent(intent, progressBytes, totalBytes));
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            // A stream that ends short of the announced length is an error. With an unknown length
            // of -1, any size is accepted.
            if (totalBytes >= 0 && progressBytes < totalBytes) {
                throw new IOException("Download of " + fromUri + " ended after " + progressBytes + " of " + totalBytes + " bytes");
            }
            // The exact final count is sent, because the last step report can lag by almost 64
            // KiB.
            broadcast(progressIntent(intent, progressBytes, totalBytes));
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Also reached when the failure happened before the file was opened, in which case
            // delete just returns false.
            file.delete();

            Intent error = broadcastIntent("ERROR", intent);
            // An IOException without a message still yields its class name through toString.
            error.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent progressIntent(Intent request, long progressBytes, long totalBytes)
    {
        Intent progress = broadcastIntent("PROGRESS", request);

        progress.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TOTAL_BYTES", totalBytes);

        return progress;
    }

    /**
     * A broadcast named by its last word, with the request's extras that every broadcast carries.
     */
    private static Intent broadcastIntent(String name, Intent request)
    {
        // For example, "PROGRESS" gives the action ending in ".broadcast.PROGRESS" that
        // TrackDownloader filters on.
        Intent intent = new Intent("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast." + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", request.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI"));
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", request.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH"));
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY falls back to false when the request lacks it. AUTOPLAY_INTENT is copied even
        // when it is null.
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", request.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT", autoplayIntent);

        return intent;
    }

    private void broadcast(String name, Intent request)
    {
        broadcast(broadcastIntent(name, request));
    }

    private void broadcast(Intent intent)
    {
        // The local manager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
