package com.MiraLor.DojaCat.Offlinesong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered as AudioCacheService.getCacheMap(FILENAME) to that file and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                Log.w("AudioCacheSaver", "Unable to save " + filename, e);
            }
        }

        Intent done = new Intent("com.MiraLor.DojaCat.Offlinesong.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start shows this
     * notification on AudioCacheService's channel until the service ends.
     */
    static void startForeground(Service service, int notificationId)
    {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }
}
