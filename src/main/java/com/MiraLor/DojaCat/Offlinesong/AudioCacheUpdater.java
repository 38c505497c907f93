/*
 * Records a finished download in a cache file in the background. For SET_DOWNLOADED it marks the
 * song's key cached and DOWNLOADED at the given path and writes the map back to the file. The map
 * is the one AudioCacheService has registered for that file if there is one, otherwise one read
 * from the file. Each start runs as a foreground service. The result goes out as a local broadcast
 * that returns the autoplay extras, so the receiver can go on to playback.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file) and
 * writes that file. Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Notification id 2 keeps this notification apart from AudioCacheSaver's, which uses 1.
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns before the broadcast, so its sender hears nothing back.
        if (!"com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY");
        String path = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.PATH");
        String result = "SAVED";

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            // With no registered map a new one is built. A missing file leaves it empty, so the
            // key starts as a fresh entry. This map is not registered and has no status or delete
            // listener.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.readFrom(file);
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Overwrites the whole file with the map's current entries, not just the changed one.
            cacheMap.writeTo(file);
        } catch (IOException e) {
            Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
            result = "ERROR";
        }

        // The autoplay extras are passed back even when the result is ERROR.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT");
        Intent done = new Intent("com.MiraLor.DojaCat.Offlinesong.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.KEY", key);
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.PATH", path);
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY",
                intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY", false));
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
