package com.MiraLor.DojaCat.Offlinesong;

/**
 * Receives the playlists that the playlist managers load or expand. Playback is not part of this
 * app yet: the playlist handed in is only kept as the one playback would use.
 */
public final class AudioService
{
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p)
    {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p)
    {
        playlist = p;
    }
}
