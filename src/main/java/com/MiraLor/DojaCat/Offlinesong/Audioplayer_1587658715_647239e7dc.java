/*
 * Player A's activity. It hands PlayerActivity its own playlist manager, playlist and cache file
 * names, a TrackDownloader per song and the track info dialog. Download progress and failure
 * messages come back through TrackDownloadListener. Tags are handled by TrackInfoListener, the
 * no-file case by TrackInfoRunnable and failure by TrackInfoFailureRunnable. The first two fill
 * the info fields and then show dialog 2. createTagDialog reads those fields, so they must be set
 * before showDialog runs.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player A: lists the songs of its playlist; a long press shows a song's track info in dialog 2.
 */
public class Audioplayer_1587658715_647239e7dc extends PlayerActivity {
    /**
     * Private file names for this player's playlist and audio cache. The suffix keeps them apart
     * from player B's files.
     */
    static final String PLAYLIST_FILE = "playlist_647239e7dc";
    static final String CACHE_FILE = "audio_cache_647239e7dc";

    /** The last download failure's message. */
    String lastErrorMessage;
    /**
     * Values read by createTagDialog: the dialog title and the five arguments of
     * R.string.track_info.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set to true each time dialog 2 is filled and shown; the failure path leaves it unchanged.
     */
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
        // Each download gets its own listener bound to its item, so progress is reported against
        // the right song.
        return new TrackDownloader(this, cacheService, new TrackDownloadListener(this, item));
    }

    @Override
    String getErrorText() {
        // Null until a download fails with code -1 or -3. Each later such failure replaces it, and
        // other codes never clear it.
        return lastErrorMessage;
    }

    @Override
    Runnable createNoFileRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    void onTagsRead(AudioItem item, TrackTags tags) {
        // Hands the tags to a TrackInfoListener, which fills the fields and shows dialog 2.
        new TrackInfoListener(this, item).onTrackInfo(tags);
    }

    @Override
    Runnable createFailureRunnable() {
        return new TrackInfoFailureRunnable(this);
    }

    @Override
    Dialog createTagDialog() {
        // The message formats R.string.track_info with artist, album, genre, comment and path in
        // that order, so the resource's placeholders must follow the same order.
        return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Turns the dialog fields that are null into "". */
    void blankNullFields() {
        infoTitle = blank(infoTitle);
        infoArtist = blank(infoArtist);
        infoAlbum = blank(infoAlbum);
        infoGenre = blank(infoGenre);
        infoComment = blank(infoComment);
        infoPath = blank(infoPath);
    }

    static final class TrackDownloadListener implements TrackDownloader.Listener {
        final Audioplayer_1587658715_647239e7dc owner;
        final AudioItem item;

        TrackDownloadListener(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(String result, int errorCode) {
            // Only error codes -3 and -1 store the result text in lastErrorMessage. Any other code
            // leaves the previous message in place.
            if ((errorCode == -3) || (errorCode == -1)) {
                this.owner.lastErrorMessage = result;
            }
        }

        @Override
        public final void onProgress(DownloadProgress progress) {
            // Progress is reported against the item captured at construction, not against
            // whichever song is current.
            this.owner.showProgress(this.item, progress);
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1587658715_647239e7dc owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Removes dialog 3 and shows dialog 2 with the track details. A null trackInfo still shows
         * it, with artist, album and genre blank and the comment always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.endTagLookup();
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoGenre = trackInfo.genre;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }
            this.owner.infoComment = "";
            // The path comes from the item, which AudioItem starts as "" until a local file is
            // set.
            this.owner.infoPath = this.item.path;
            this.owner.blankNullFields();
            this.owner.trackInfoShown = true;
            // removeDialog discards the platform's cached dialog 2, so showDialog creates it anew
            // with the values just set instead of reshowing an older instance.
            this.owner.removeDialog(2);
            this.owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the title and path filled and all other fields blank. Unlike
     * TrackInfoListener, removeDialog(2) runs before the fields are set.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Audioplayer_1587658715_647239e7dc owner;
        final AudioItem item;

        TrackInfoRunnable(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.endTagLookup();
            // Dialog 2 is removed before the fields are filled here. It is still removed before
            // showDialog, so the rebuilt dialog gets the values set below.
            this.owner.removeDialog(2);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            this.owner.blankNullFields();
            // Marks the dialog as shown before showDialog, as TrackInfoListener does.
            this.owner.trackInfoShown = true;
            this.owner.showDialog(2);
        }
    }

    static final class TrackInfoFailureRunnable implements Runnable {
        final Audioplayer_1587658715_647239e7dc owner;

        TrackInfoFailureRunnable(Audioplayer_1587658715_647239e7dc owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a long toast in place of dialog 2. trackInfoShown is left
            // unchanged.
            this.owner.removeDialog(3);
            // The info fields are left as they were; only the toast reports the failure.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
