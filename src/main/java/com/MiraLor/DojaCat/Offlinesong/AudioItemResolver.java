package com.MiraLor.DojaCat.Offlinesong;

import android.content.Context;

/**
 * Player B's TrackDownloader: reports to a Callback, each progress as an AudioItemResult.
 */
public final class AudioItemResolver extends TrackDownloader {
    public interface Callback {
        void onResolved(AudioItemResult result);

        /**
         * A failure: -1 when the download failed (its message), -3 when it could not start.
         */
        void onMessage(String message, int code);
    }

    public AudioItemResolver(Context context, AudioCacheService service, final Callback callback) {
        super(context, service, new Listener() {
            @Override
            public void onResult(String result, int errorCode) {
                callback.onMessage(result, errorCode);
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                callback.onResolved(new AudioItemResult(progress));
            }
        });
    }
}
