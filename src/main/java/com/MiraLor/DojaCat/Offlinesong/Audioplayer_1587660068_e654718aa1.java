/*
 * Player B's activity. Like player A, it hands PlayerActivity its own playlist manager, file names
 * and tag dialog, but its downloads go through AudioItemResolver. That resolver's callback
 * receives each progress wrapped as an AudioItemResult and each failure as onMessage. Tags fill
 * the six edit fields through EditTagsListener when read and through EditTagsRunnable in the
 * no-file case. EditTagsFailureRunnable only shows a toast. createTagDialog turns the six fields
 * into labelled edit boxes, so they must be filled before dialog 2 is shown.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Player B: lists the songs of its playlist; a long press shows a song's tags in the edit fields
 * of dialog 2. Nothing saves the edits: the dialog just closes.
 */
public class Audioplayer_1587660068_e654718aa1 extends PlayerActivity {
    /**
     * These names differ from player A's, so the two players keep separate playlist and cache
     * files.
     */
    static final String PLAYLIST_FILE = "playlist_e654718aa1";
    static final String CACHE_FILE = "audio_cache_e654718aa1";

    /** The last download failure's message. */
    String statusMessage;
    /**
     * Values for the edit boxes, shown in the order title, artist, album, comment, name, path.
     */
    String editPath;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editName;
    /**
     * Set to true each time dialog 2 is filled and shown; the failure path leaves it unchanged.
     */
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
        // AudioItemResolver adapts TrackDownloader's listener to a ResolveCallback bound to this
        // item.
        return new AudioItemResolver(this, cacheService, new ResolveCallback(this, item));
    }

    @Override
    String getErrorText() {
        // Null until the first -1 or -3 failure; each later such failure replaces it.
        return statusMessage;
    }

    @Override
    Runnable createNoFileRunnable(AudioItem item) {
        return new EditTagsRunnable(this, item);
    }

    @Override
    void onTagsRead(AudioItem item, TrackTags tags) {
        new EditTagsListener(this, item).onTagsRead(tags);
    }

    @Override
    Runnable createFailureRunnable() {
        return new EditTagsFailureRunnable(this);
    }

    /**
     * Dialog 2: each edit field under its label.
     */
    @Override
    Dialog createTagDialog() {
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        // labels[i] pairs with values[i], so R.array.edit_labels needs at least six entries in the
        // same order. With fewer entries, labels[i] throws ArrayIndexOutOfBoundsException.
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
        // The ScrollView lets the column scroll when it is taller than the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(fields);
        // OK has no listener, so pressing it dismisses the dialog and the typed text is never read
        // back.
        return new AlertDialog.Builder(this)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** Turns the dialog fields that are null into "". */
    void blankNullFields() {
        editPath = blank(editPath);
        editTitle = blank(editTitle);
        editArtist = blank(editArtist);
        editAlbum = blank(editAlbum);
        editComment = blank(editComment);
        editName = blank(editName);
    }

    /**
     * Bound to one item. AudioItemResolver's listener forwards onProgress here as onResolved and
     * onResult as onMessage.
     */
    static final class ResolveCallback
        implements AudioItemResolver.Callback
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 owner;

        @Override
        public final void onResolved(AudioItemResult result)
        {
            // Passes the item captured at construction along with the result.
            owner.showProgress(item, result);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only codes -3 and -1 become the status message; any other code is ignored.
            if (code == -3 || code == -1)
            {
                owner.statusMessage = message;
            }
        }

        ResolveCallback(Audioplayer_1587660068_e654718aa1 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }

    static final class EditTagsListener
        implements TrackTagsListener
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 owner;

        @Override
        public final void onTagsRead(TrackTags track)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.endTagLookup();
            // editPath is the item's path, which AudioItem keeps as "" until a local file is set.
            owner.editPath = item.path;
            // Without tags, title, artist and album start empty; the comment is always cleared.
            if (track != null)
            {
                owner.editTitle = track.title;
                owner.editArtist = track.artist;
                owner.editAlbum = track.album;
            } else
            {
                owner.editTitle = "";
                owner.editArtist = "";
                owner.editAlbum = "";
            }
            owner.editComment = "";
            // editName is the item's last URI segment, or "" when the URI has none.
            owner.editName = item.name;
            owner.blankNullFields();
            // editing is set before dialog 2 is shown.
            owner.editing = true;
            // Removing dialog 2 makes showDialog create it anew, so the edit boxes get the values
            // just set rather than an older dialog's.
            owner.removeDialog(2);
            owner.showDialog(2);
        }

        EditTagsListener(Audioplayer_1587660068_e654718aa1 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }

    static final class EditTagsRunnable
        implements Runnable
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 owner;

        @Override
        public final void run()
        {
            // This matches EditTagsListener without tags, except that dialog 2 is removed before
            // the fields are set. showDialog still comes last, so the rebuilt dialog sees the new
            // values.
            owner.removeDialog(3);
            owner.endTagLookup();
            owner.removeDialog(2);
            owner.editPath = item.path;
            owner.editTitle = "";
            owner.editArtist = "";
            owner.editAlbum = "";
            owner.editComment = "";
            owner.editName = item.name;
            owner.blankNullFields();
            // Set before showDialog, as in EditTagsListener.
            owner.editing = true;
            owner.showDialog(2);
        }

        EditTagsRunnable(Audioplayer_1587660068_e654718aa1 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    }

    static final class EditTagsFailureRunnable
        implements Runnable
    {

        final Audioplayer_1587660068_e654718aa1 owner;

        @Override
        public final void run()
        {
            // Dialog 3 is removed before the message.
            owner.removeDialog(3);
            // The edit fields and editing are left untouched on failure; only the toast reports
            // it.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        EditTagsFailureRunnable(Audioplayer_1587660068_e654718aa1 owner)
        {
            this.owner = owner;
        }
    }
}
