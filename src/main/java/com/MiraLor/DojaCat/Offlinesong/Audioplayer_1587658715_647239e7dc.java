package com.MiraLor.DojaCat.Offlinesong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

/**
 * Player A: lists the songs of its playlist; a long press shows a song's track info in dialog 2.
 */
public class Audioplayer_1587658715_647239e7dc extends PlayerActivity {
    static final String PLAYLIST_FILE = "playlist_647239e7dc";
    static final String CACHE_FILE = "audio_cache_647239e7dc";

    /** The last download failure's message. */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;

    public Audioplayer_1587658715_647239e7dc() {
        super(Audioplayer_1587658715_647239e7dc_PlaylistManager.class,
                Audioplayer_1587658715_647239e7dc_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1587658715_647239e7dc_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1587658715_647239e7dc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1587658715_647239e7dc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PLAYLIST_FILE, CACHE_FILE);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587658715_647239e7dc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587658715_647239e7dc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587658715_647239e7dc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader createDownloader(AudioItem item) {
        return new TrackDownloader(this, cacheService, new TrackDownloadListener(this, item));
    }

    @Override
    String getErrorText() {
        return lastErrorMessage;
    }

    @Override
    Runnable createNoFileRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    void onTagsRead(AudioItem item, TrackTags tags) {
        new TrackInfoListener(this, item).onTrackInfo(tags);
    }

    @Override
    Runnable createFailureRunnable() {
        return new TrackInfoFailureRunnable(this);
    }

    @Override
    Dialog createTagDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    static void access$3300(Audioplayer_1587658715_647239e7dc owner, AudioItem item, DownloadProgress progress) {
        owner.showProgress(item, progress);
    }

    static void access$5100(Audioplayer_1587658715_647239e7dc owner) {
        owner.infoTitle = blank(owner.infoTitle);
        owner.infoArtist = blank(owner.infoArtist);
        owner.infoAlbum = blank(owner.infoAlbum);
        owner.infoGenre = blank(owner.infoGenre);
        owner.infoComment = blank(owner.infoComment);
        owner.infoPath = blank(owner.infoPath);
    }

    static void access$5300(Audioplayer_1587658715_647239e7dc owner) {
        owner.endTagLookup();
    }

    static void access$5500(Audioplayer_1587658715_647239e7dc owner) {
        owner.removeDialog(2);
    }
}
