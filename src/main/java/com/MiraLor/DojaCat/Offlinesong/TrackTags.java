package com.MiraLor.DojaCat.Offlinesong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A song's tags as player B edits them: TrackInfo's plus the title.
 */
public final class TrackTags extends TrackInfo {
    public final String title;

    private TrackTags(String title, String artist, String album, String genre) {
        super(artist, album, genre);
        this.title = title;
    }

    /**
     * Reads the tags of a local file; null when it has none. Throws what MediaMetadataRetriever
     * throws for a file it cannot read.
     */
    static TrackTags read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (title == null && artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackTags(title, artist, album, genre);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
