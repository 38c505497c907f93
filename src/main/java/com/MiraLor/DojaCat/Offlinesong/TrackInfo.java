package com.MiraLor.DojaCat.Offlinesong;

/**
 * A song's artist, album and genre tags, as player A shows them.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
