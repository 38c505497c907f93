package com.MiraLor.DojaCat.Offlinesong;

/**
 * Told on the main thread of the tags read for player A's track info dialog.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo    the tags, null when the file has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
