package com.MiraLor.DojaCat.Offlinesong;

/**
 * Told on the main thread of the tags read for player B's edit dialog.
 */
public interface TrackTagsListener {
    /**
     * @param track    the tags, null when the file has none
     */
    void onTagsRead(TrackTags track);
}
