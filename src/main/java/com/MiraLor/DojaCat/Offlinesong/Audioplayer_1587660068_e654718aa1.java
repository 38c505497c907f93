package com.MiraLor.DojaCat.Offlinesong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Player B: lists the songs of its playlist; a long press shows a song's tags in the edit fields
 * of dialog 2. Nothing saves the edits: the dialog just closes.
 */
public class Audioplayer_1587660068_e654718aa1 extends PlayerActivity {
    static final String PLAYLIST_FILE = "playlist_e654718aa1";
    static final String CACHE_FILE = "audio_cache_e654718aa1";

    /** The last download failure's message. */
    String statusMessage;
    String editPath;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editName;
    boolean editing;

    public Audioplayer_1587660068_e654718aa1() {
        super(Audioplayer_1587660068_e654718aa1_PlaylistManager.class,
                Audioplayer_1587660068_e654718aa1_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1587660068_e654718aa1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
                Audioplayer_1587660068_e654718aa1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                Audioplayer_1587660068_e654718aa1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
                PLAYLIST_FILE, CACHE_FILE);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587660068_e654718aa1_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1587660068_e654718aa1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587660068_e654718aa1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader createDownloader(AudioItem item) {
        return new AudioItemResolver(this, cacheService, new Audioplayer_1587660068_e654718aa1$16(this, item));
    }

    @Override
    String getErrorText() {
        return statusMessage;
    }

    @Override
    Runnable createNoFileRunnable(AudioItem item) {
        return new Audioplayer_1587660068_e654718aa1$18(this, item);
    }

    @Override
    void onTagsRead(AudioItem item, TrackTags tags) {
        new Audioplayer_1587660068_e654718aa1$17(this, item).onTagsRead(tags);
    }

    @Override
    Runnable createFailureRunnable() {
        return new Audioplayer_1587660068_e654718aa1$19(this);
    }

    /**
     * Dialog 2: each edit field under its label.
     */
    @Override
    Dialog createTagDialog() {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        String[] labels = getResources().getStringArray(R.array.edit_labels);
        String[] values = { editTitle, editArtist, editAlbum, editComment, editName, editPath };
        for (int i = 0; i < values.length; i++) {
            TextView label = new TextView(this);
            label.setText(labels[i]);
            fields.addView(label);
            EditText field = new EditText(this);
            field.setText(values[i]);
            fields.addView(field);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(fields);
        return new AlertDialog.Builder(this)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    static void access$3300(Audioplayer_1587660068_e654718aa1 owner, AudioItem item, AudioItemResult result) {
        owner.showProgress(item, result);
    }

    static void access$5100(Audioplayer_1587660068_e654718aa1 owner) {
        owner.editPath = blank(owner.editPath);
        owner.editTitle = blank(owner.editTitle);
        owner.editArtist = blank(owner.editArtist);
        owner.editAlbum = blank(owner.editAlbum);
        owner.editComment = blank(owner.editComment);
        owner.editName = blank(owner.editName);
    }

    static void access$5300(Audioplayer_1587660068_e654718aa1 owner) {
        owner.endTagLookup();
    }

    static void access$5500(Audioplayer_1587660068_e654718aa1 owner) {
        owner.removeDialog(2);
    }
}
