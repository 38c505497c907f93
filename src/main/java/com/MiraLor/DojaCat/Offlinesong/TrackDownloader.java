/*
 * Registers for FileDownloader's PROGRESS, DOWNLOADED and ERROR broadcasts and AudioCache's
 * ALREADY_IN_CACHE, then asks the service to download the URI, ignoring broadcasts for any other
 * FROM_URI. PROGRESS is passed on as a DownloadProgress. DOWNLOADED or ALREADY_IN_CACHE
 * unregisters and reports the finished file's path and size. ERROR or a refused start unregisters,
 * calls onResult and then afterFailure.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Downloads one song through the bound AudioCacheService and reports that URI's FileDownloader
 * broadcasts (and AudioCache ALREADY_IN_CACHE) to its listener until the download ends.
 */
public class TrackDownloader extends BroadcastReceiver {
    public interface Listener {
        /**
         * A failure: -1 when the download failed (its message), -3 when it could not start.
         */
        void onResult(String result, int errorCode);

        void onProgress(DownloadProgress progress);
    }

    private static final String BROADCAST = "com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.";
    private static final String EXTRA = "com.MiraLor.DojaCat.Offlinesong.extra.";

    private final Context context;
    private final AudioCacheService service;
    private final Listener listener;
    private String uri;
    private Runnable afterFailure;

    public TrackDownloader(Context context, AudioCacheService service, Listener listener) {
        this.context = context;
        this.service = service;
        this.listener = listener;
    }

    /**
     * Starts downloading uri; afterFailure runs once the listener has been told of a failure.
     */
    public void start(String uri, Runnable afterFailure) {
        // Set before registering, since onReceive compares every broadcast against it.
        this.uri = uri;
        this.afterFailure = afterFailure;
        IntentFilter filter = new IntentFilter(BROADCAST + "PROGRESS");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // Registering first means broadcasts sent once the download is under way are not missed. A
        // null service or a false return from downloadFile unregisters again through fail, with
        // code -3.
        if (service == null || !service.downloadFile(uri)) {
            fail(context.getString(R.string.download_not_started), -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Several downloaders may be registered at once, and each keeps only broadcasts for its
        // own URI.
        if (!uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            return;
        }
        String action = intent.getAction();
        if ((BROADCAST + "PROGRESS").equals(action)) {
            // Missing byte counts read as 0. TOTAL_BYTES can be -1 when FileDownloader got no
            // content length.
            listener.onProgress(new DownloadProgress(intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0),
                    intent.getLongExtra(EXTRA + "TOTAL_BYTES", 0), false, ""));
        } else if ((BROADCAST + "ERROR").equals(action)) {
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            fail(message != null ? message : context.getString(R.string.download_failed), -1);
        } else {
            // DOWNLOADED or ALREADY_IN_CACHE: the file is in the cache.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            String path = intent.getStringExtra(EXTRA + "TO_PATH");
            // The size is measured on disk and reported as both counts. File.length gives 0 if
            // TO_PATH no longer exists.
            long length = new File(path).length();
            listener.onProgress(new DownloadProgress(length, length, true, path));
        }
    }

    private void fail(String message, int errorCode) {
        // Unregistering before notifying ensures no later broadcast for this URI reaches the
        // listener after a failure.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onResult(message, errorCode);
        // Runs after onResult, so it can read what the listener stored, as PlayerActivity does
        // through getErrorText.
        afterFailure.run();
    }
}
