/*
 * Loads a saved audio cache in the background. Each intent names a cache file, which is parsed
 * into a new AudioCacheMap and registered with AudioCacheService under that file name. The outcome
 * goes out as a local LOADED, FILE_NOT_FOUND or ERROR broadcast that carries the file name and the
 * caller's MERGE_AND_DELETE flag back, so the receiver can tell which load finished and what to do
 * next.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService.putCacheMap and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME");
        String result = "LOADED";

        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // FileNotFoundException must stay caught before IOException, its superclass. Malformed
            // lines also land in the IOException branch, because readFrom rewraps parse errors as
            // IOException.
            cacheMap.readFrom(getFileStreamPath(filename));
            // Only reached when the whole file parsed, so a partly read map is not registered.
            AudioCacheService.putCacheMap(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            Log.w("AudioCacheLoader", "Unable to load " + filename, e);
            result = "ERROR";
        }

        Intent done = new Intent("com.MiraLor.DojaCat.Offlinesong.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.FILENAME", filename);
        // The flag is echoed unchanged and defaults to false when the caller did not set it.
        done.putExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.MiraLor.DojaCat.Offlinesong.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
