package com.MiraLor.DojaCat.Offlinesong;

/**
 * One report on a song's download: bytes so far, total bytes, and once done the local file.
 */
public class DownloadProgress {
    public final long bytes;
    public final long total;
    public final boolean done;
    /** The local file once done, else "". */
    public final String path;

    DownloadProgress(long bytes, long total, boolean done, String path) {
        this.bytes = bytes;
        this.total = total;
        this.done = done;
        this.path = path;
    }
}
