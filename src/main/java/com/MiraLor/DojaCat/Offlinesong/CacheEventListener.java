package com.MiraLor.DojaCat.Offlinesong;

/**
 * What the owner of an audio cache is told about it. AudioCacheService implements this and hands
 * its maps a StatusListener.
 */
public interface CacheEventListener
{
    interface StatusListener
    {
        /**
         * @param fileName    the entry's key, the URI the song comes from
         * @param status      its new status
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
