package com.MiraLor.DojaCat.Offlinesong;

/**
 * Player B's name for a DownloadProgress.
 */
public final class AudioItemResult extends DownloadProgress {
    AudioItemResult(DownloadProgress progress) {
        super(progress.bytes, progress.total, progress.done, progress.path);
    }
}
