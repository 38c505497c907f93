package com.MiraLor.DojaCat.Offlinesong;

/**
 * One entry of an audio cache: the URI a song comes from, the local path it is kept at, whether it
 * is there, its download status, a value the caller gives it and the download progress.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri;
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int value;
    public int progress;

    public CacheItem(String uri)
    {
        this.uri = uri;
    }

    /**
     * The item handed out for a URI that has no entry.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
