/*
 * Keeps a map of audio download entries for the selected cache file, starts loader, saver,
 * downloader and updater services by intent, and turns their local broadcasts into entry status
 * changes and its own AudioCache broadcasts. The live map is held in cache, and currentFilename
 * names it; a static registry keyed by cache file name holds maps between switches, loads and
 * saves. download() raises downloadCount and adds the URI to pendingDownloads; downloader and
 * updater replies remove the URI and lower the count, and at zero the service saves if changed and
 * leaves the foreground. Save and load replies count only when their file name matches
 * savingFilename or loadingFilename.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound one
 * whose public methods in-process clients call through the binder from onBind.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    // Cache maps by cache file name
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Given to each map this service creates or adopts. It reports a delete as DELETED with name
     * and path, or as ERROR with a localized message that holds the path. It is declared before
     * the cache field because field initializers run in text order, so the initializer of cache
     * receives this listener and not null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Optional second receiver of status changes. statusListener skips it while it is null.
     */
    private StatusListener listener;
    /**
     * Same size as the other maps this class creates.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Set by each entry status change and by each completed load. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of savingFilename. A cancelled or failed save leaves
     * it as it was, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * An empty string means no file is selected. download() tags each request with this name, and
     * FileDownloaderReceiver compares the tag with it to tell whether an event belongs to the live
     * map.
     */
    private String currentFilename = "";
    /**
     * When a save reply arrives, a non-empty name here is loaded and then cleared. The shown code
     * only clears it, in loadCache, after a save reply and after a load.
     */
    private String pendingFilename = "";
    /**
     * Built lazily and shared by the progress and foreground notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground download requests not yet settled. startForegroundNotification raises
     * it and decrementDownloadCount lowers it, clamping at zero.
     */
    private int downloadCount;
    /**
     * URIs with a download in flight. It is set to null instead of kept empty, so callers must go
     * through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the saver is writing. startSaver refuses a second save of this name until a
     * saver reply clears it.
     */
    private String savingFilename;
    /**
     * Name of the file the loader is reading. loadCache refuses a repeat request for this name,
     * and loader replies for other names are ignored.
     */
    private String loadingFilename;
    
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy, so
     * null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
    /**
     * Attached to each live map. Each change marks the cache as changed, sends STATUS_CHANGE, and
     * then calls the optional external listener.
     */
    private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastCacheStatusChange(fileName, status);

            if (listener != null)
            {
                listener.onStatusChanged(fileName, status);
            }
        }
    };
    
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * they depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * Acts only on replies whose FILENAME equals savingFilename, so replies for an older save are
     * ignored. All three outcomes clear savingFilename, which lets the next save of that name
     * start, and then start any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only a confirmed save moves lastSaveTime, which makes hasChanges false until the
            // next status change or load.
            if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // The waiting load starts only after the save reply. loadCache clears
                    // pendingFilename itself when the names match, and this line clears it again
                    // for any other case.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // Do not forward broadcasts by the AudioCacheSaver, we send our own
        }
    }

    /**
     * Two kinds of load reach this receiver. A plain load from loadCache counts only for
     * currentFilename or loadingFilename. A merge-and-delete load from requestLoad, tagged
     * MERGE_AND_DELETE, skips those checks and is settled by loadMerged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // A merge load sends LOADED only when loadMerged finds a registered map for
                    // the name. loadingFilename is left untouched because requestLoad never sets
                    // it.
                    if (intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE", false)) {
                        if (loadMerged(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last so the loadCache call inside switchToFile cannot start a
                        // second loader for the same file.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                // A missing file for a merge load is marked in preferences, and requestLoad will
                // not ask for it again.
                if (intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

                // Errors of merge loads are dropped without any broadcast. Only a plain load of
                // loadingFilename reports one.
                if (!intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                // Do not forward broadcasts by the AudioCacheLoader, we send our own
            }
        }
    }
	
    /**
     * An event is handled when it is tagged with the current cache file, or when its URI is
     * already in the live map even if it is tagged with another file. DOWNLOADED events tagged
     * with another file are also passed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such events are handled only through the
            // cache.contains test.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

                // The URI is added to pendingDownloads, where the ArraySet keeps a single entry
                // for a URI download() already added, so later DOWNLOADED, CANCELLED or ERROR
                // events find it pending. downloadCount is not raised here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // The entry is marked cached and DOWNLOADED first, then autoplay fires, then the
            // pending and foreground bookkeeping is settled.
            if ("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH");

                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, and the download still counts as
                        // done.
                        if (intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, because after the removal isPending
                        // would report false and the count would never be lowered.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            decrementDownloadCount();
                        }
                    }

                    // For another cache file the updater records the path in that file's cache.
                    // This also runs when the URI is in the live map, so both places are updated.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH");

                        // send the file path to the updater
                        broadcastSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }

            // Updates the shared notification with the target file name and a progress bar. For
            // example, 1,048,576 of 4,194,304 bytes shows a bar one quarter full. Missing byte
            // extras default to 0.
            if ("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.MiraLor.DojaCat.Offlinesong.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.MiraLor.DojaCat.Offlinesong.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH");
                    String fileName = "";

                    if (toPath != null)
                    {
                        fileName = fileNameFromPath(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Only the status and the bookkeeping change here. No AudioCache broadcast is sent for
            // a cancelled download.
            if ("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean wasPending = isCurrentCache || isPending(fromUri);
                    if (wasPending) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
                }
            }

            // The downloader's message is passed on in an AudioCache ERROR when there is one.
            // Otherwise the generic ERROR without a message is sent.
            if ("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.ERROR_MESSAGE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean wasPending = isCurrentCache || isPending(fromUri);
                    if (wasPending) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
                }
            }
        }
    }

	/**
	 * Handles replies from the updater service, keyed by the KEY extra, which holds the URI.
	 * Unlike the downloader receiver, it does not check the live map. SAVED always sends
	 * DOWNLOADED, and the count is lowered only if the URI was pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The path comes from the PATH extra, which broadcastSetDownloaded set to the
            // downloader's TO_PATH.
            if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.PATH");
                    if (intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementDownloadCount();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // Cancel and error only settle the bookkeeping and send nothing.
            if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
                }
            }

            if ("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
                }
            }
        }
    }
	
	
    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each bind gets a new LocalBinder around this instance.
     */
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager and notification manager first, because the receiver
     * registrations and notifications below use them.
     */
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification Channel for API level 26 and over
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map set by the field initializer gets its status listener here. statusListener is
        // declared after cache, so it was still null when cache was initialized.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice. Each filter lists every
        // action its receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
		
		if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
		
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset so that no stale name can block startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
    }

    /**
     * Unregisters the receivers before cache is nulled, so no reply reaches a null map.
     * savingFilename is cleared first, so the final saveIfChanged is not blocked by a save still
     * in flight. That save has to run while cache is still set, because startSaver needs a
     * non-null map.
     */
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		
		if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached and stop calling back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.START"))
        {
            // Nothing to do, make sure it starts
        }
        else if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");

            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save.
            if (!onlyIfChanged || hasChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.DOWNLOAD"))
        {
            // A missing OVERWRITE or AUTOPLAY extra means false, and the autoplay intent may be
            // null.
            String uri = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.MiraLor.DojaCat.Offlinesong.AudioCache.action.DELETE"))
        {
            // A missing FROM_URI reaches deleteItem as null, which returns false and does nothing.
            deleteItem(intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }
    
     public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	public boolean onUnbind(Intent intent)
    {
        return true;
    }
	
    /**
     * Asks the loader to merge a stored cache file into the live map and then delete the file.
     * Files marked notfound_ in preferences, which loadMerged marks after merging, and the current
     * file are skipped. loadingFilename is not set, so this can run alongside a plain load.
     */
    public final void requestLoad(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", filename);
                loadCache.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE", true);
                startService(loadCache);
            }
        }
    }

    /**
     * @param fileName    Audio Cache File to load
     */
    final void loadCache(String fileName)
    {
        // Null, empty, or the name already loading are ignored, so repeated requests before the
        // reply start one loader. loadingFilename is set before the service starts so the loader
        // receiver can match the reply.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename))
        {
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(loadCache);

            if (fileName.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Merges the current cache into the cache loaded from fileName and makes
     * it the current one. The cache file is then deleted and marked as not found.
     *
     * @param fileName    Audio Cache File to merge and load
     *
     * @return    Whether or not it was successful
     */
    final boolean loadMerged(String fileName)
    {
        // Returns false when the name is empty, is the current file, or has no map in the registry
        // when LOADED arrives. In that case nothing is deleted or marked.
        boolean result = false;

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {

            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;

                    // The live entries are merged into the loaded map, which becomes the live one
                    // and is registered under currentFilename. With an empty current name,
                    // putCacheMap ignores the registration.
                    if (map != cache && cache != null) {
                        map.merge(cache);
                    }

                    cache = map;
                    AudioCacheService.putCacheMap(currentFilename, cache);
                }

                // The file is looked up in the app's private files directory and deleted on a
                // FileDeleteTask. The outcome is ignored.
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    FileDeleteTask deleteCacheFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public final void onComplete(boolean deleteSucceeded) {
                            // The result is not used
                        }
                    });
                    deleteCacheFileTask.execute(cachePath);
                }

                // Marked even if the file did not exist, so requestLoad will not request it again.
                markNotFound(this, fileName);

                // Dropping the registry entry makes getCacheMap return null for this name from now
                // on.
                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(fileName);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Switches to the cache in fileName, saving the current cache first
     *
     * @param fileName    Cache to switch to
     */
    public final void selectFile(String fileName) {
        // An empty name does nothing, and selecting the current file is a no-op.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFilename))
                {
                    return;
                }

                // With no file selected yet, the in-memory entries are merged into the target
                // instead of being saved anywhere.
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchToFile(fileName, true);
                    return;
                }

                // The outgoing map is registered and saved under its own name. switchToFile then
                // runs with save set to false, so the two files keep separate entries.
                putCacheMap(currentFilename, cache);

                saveCache(currentFilename);
            }

            switchToFile(fileName, false);
        }
    }

    /**
     * Makes the cache map registered for fileName the current cache, or
     * creates a new one and starts loading it.
     *
     * @param fileName The filename used as key
     * @param save     Whether to merge the current cache into the registered one
     */
    private void switchToFile(String fileName, boolean save) {
        // A name with no registered map gets a fresh empty map, which is made current and
        // registered at once, and a load of the file is started. A registered map is adopted with
        // this service's listeners. On both paths currentFilename changes last.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            loadCache(fileName);
        } else{
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // With save set, the old live entries are merged into the adopted map. Merging a map
            // into itself is skipped.
            if (save && cache != null && map != cache) {
                map.merge(cache);
            }

            cache = map;
        }

        currentFilename = fileName;
    }

    public final boolean hasEntry(String fromUri)
    {
        return cache != null && cache.contains(fromUri);
    }

    /**
     * @return    Whether the cache changed since it was last saved
     */
    private boolean hasChanges()
    {
        // For example, a change at 5,000 ms after a save confirmed at 4,000 ms gives true. A save
        // confirmed at 6,000 ms gives false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With no file selected, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChanges())
        {
            saveCache(currentFilename);
        }
    }

    /**
     * Built once and then reused, so text or progress set by one caller stays in later builds
     * unless it is overwritten. download() sets the text back to empty before building.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores a duplicate URI.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * An emptied set is replaced by null, and isPending treats null as no downloads pending.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each call raises the count, and each must be matched by one decrementDownloadCount call.
     * Calling startForeground again only refreshes the notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamps at zero. For example, a count of 2 drops to 1 and stays in the foreground, while 1
     * drops to 0, saves if changed, and leaves the foreground with the notification removed.
     */
    private void decrementDownloadCount()
    {
        --downloadCount;
        if (downloadCount <= 0)
        {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Shorthand for download() with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Keeps the text after the last '/', or after the last backslash only if there is no '/'. For
     * example, "/sdcard/a/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3", a name with no
     * separator comes back as it is, and null gives "".
     */
    private static String fileNameFromPath(String path)
    {
        String fileName = path;

        if (fileName == null) {
            return "";
        }

        int pathSplit = fileName.lastIndexOf('/');

        if (pathSplit < 0)
        {
            pathSplit = fileName.lastIndexOf('\\');
        }

        if (pathSplit >= 0)
        {
            fileName = fileName.substring(pathSplit + 1);
        }

        return fileName;
    }

    /**
     * Returns true when the file is already cached, when a download is started, or when one is
     * already pending. It returns false when the map or URI is missing or the network is
     * unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A URI that is already pending returns true at once, with no new request and no change to
        // the count.
        if (!isPending(fromUri)) {
            // The foreground count is raised before the checks. The check after them gives it back
            // if no download became pending.
            NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
            Notification notification = notificationBuilder
                    .setContentText("")
                    .build();
            // Start foreground when downloading one file
            startForegroundNotification(notification);

            if (cache != null && fromUri != null && fromUri.length() > 0) {

                boolean doNormalDownload = true;

                // Unless overwrite is set, an entry marked cached whose file still exists is
                // reported as ALREADY_IN_CACHE and set to READY. If the file is gone, a new
                // download is started.
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    File file = new File(toPath);

                    if (file.exists()) {
                        doNormalDownload = false;
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }

                // With no network the entry is left as it was and the result stays false.
                if (doNormalDownload && NetworkUtils.isAvailable()) {

                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // mkdirs is called before the path is created, and its result is ignored.
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    String toPath = cache.createPath(fromUri);

                    // The new path is stored in the entry first, and TO_PATH is then read back
                    // from the map.
                    cache.setPath(fromUri, toPath);

                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", cache.getPath(fromUri));
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", doAutoplay);
                    // If the current file changes before the download ends, the DOWNLOADED event
                    // no longer matches currentFilename and goes to the updater under this older
                    // name.
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TIMESTAMP", System.currentTimeMillis());

                    // The overwrite argument only decides whether the cached-file shortcut is
                    // skipped. The downloader is always given false.
                    download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.OVERWRITE", false);
                    // A reply of type text/html is listed as unacceptable to the downloader.
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    download.putStringArrayListExtra("com.MiraLor.DojaCat.Offlinesong.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    if (autoplayIntent != null) {
                        download.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    startService(download);

                    // Only now is the URI pending, which is what the check below tests.
                    addPending(fromUri);

                    result = true;
                }
            }

            // A request that started no download gives its foreground count back.
            if (!isPending(fromUri)) {
                decrementDownloadCount();
            }
        } else {
            // Already being downloaded
            result = true;
        }

        return result;
    }


    /**
     * The broadcast helpers below send in-process only, through LocalBroadcastManager, each with
     * CATEGORY_DEFAULT to match the filters registered for it.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers get no detail.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but with a message and a file.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }
	
	final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * deleteListener passes a file name as the first argument, and deleteItem passes a URI.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
	
	final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
	
	/**
	 * Does nothing unless the cache file name, URI and path are all non-empty. The updater intent
	 * copies every downloader extra and then overrides the file name, KEY and PATH.
	 */
	private void broadcastSetDownloaded(String key, String fromUri, String toPath, Intent downloadedIntent) {
        if (key != null && !key.isEmpty() &&
            fromUri != null && !fromUri.isEmpty() &&
            toPath != null && !toPath.isEmpty()) {

            Intent updaterIntent = new Intent("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (downloadedIntent != null)
            {
                updaterIntent.putExtras(downloadedIntent.getExtras());
            }
            updaterIntent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME", key);
            updaterIntent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY", fromUri);
            updaterIntent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.PATH", toPath);

            // From API 26, a service started this way must call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(updaterIntent);
            } else {
                startService(updaterIntent);
            }
        }
    }

    /**
     * The registry is static, so it outlives each service instance. A null map removes the name,
     * and an empty or null name is ignored. A ConcurrentHashMap allows access from more than one
     * thread.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (audioCacheMaps != null)
            {
                if (cacheMap != null)
                {
                    audioCacheMaps.put(filename, cacheMap);

                }
                else
                {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0 && audioCacheMaps != null)
        {
            cacheMap = audioCacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Static with a Context argument so the loader receiver can call it. The notfound_ key is the
     * one requestLoad reads, and apply() writes it to disk in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This and the accessors below return neutral defaults while cache is null, which is the case
     * after onDestroy.
     */
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final String getFileNameOf(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Returns true once a cached entry is accepted, even though the file is deleted later on a
     * FileDeleteTask and the outcome is reported by broadcast. If the file is already gone, the
     * entry is reset at once with no broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            public void onComplete(boolean deleteSucceeded) {
                                if (deleteSucceeded) {
                                    // The callback reads the cache field when the delete finishes,
                                    // not when it was queued.
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The status and count change later,
     * when the downloader sends CANCELLED.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.MiraLor.DojaCat.Offlinesong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FROM_URI", fromUri);
                cancel.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * This and the three setters below do nothing while cache is null.
     */
    public final void setItemValue(String fromUri, int value) {
        if (cache != null) {
            cache.setValue(fromUri, value);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress, CacheItem.Status overrideStatus) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, overrideStatus);
        }
    }

    /**
     * The flag is the entry's cached marker.
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setCached(fromUri, value);
        }
    }

    /**
     * Saves the current cache to the given audio cache file
     *
     * @param fileName    Audio Cache File to save
     */
    private void saveCache(String fileName)
    {
        // Saves the live map under fileName, even when fileName differs from currentFilename.
        startSaver(fileName, cache);
    }

    /**
     * Starts the AudioCacheSaver service
     *
     * @param filename    filename of the cache being saved
     * @param cacheMap    cache being saved
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // A save of the name already being saved is dropped. The map is registered under the name
        // before the saver starts, and the intent carries only the name.
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", filename);

                savingFilename = filename;
                // ContextCompat uses startForegroundService from API 26 and startService below it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * The status is sent as its enum name, and FILE holds the URI whose status changed.
     */
    private void broadcastCacheStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.MiraLor.DojaCat.Offlinesong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.STATUS", status.name());
        intent.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }
}
