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
        return new AudioItemResolver(this, cacheService, new ResolveCallback(this, item));
    }

    @Override
    String getErrorText() {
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

    static final class ResolveCallback
        implements AudioItemResolver.Callback
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 this$0;

        @Override
        public final void onResolved(AudioItemResult audioitemfromuri)
        {
            // Passes the item captured at construction along with the result.
            Audioplayer_1587660068_e654718aa1.access$3300(this$0, item, audioitemfromuri);
        }

        @Override
        public final void onMessage(String s, int i)
        {
            // Only codes -3 and -1 become the status message; any other code is ignored.
            if (i == -3 || i == -1)
            {
                this$0.statusMessage = s;
            }
        }

        ResolveCallback(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1, AudioItem audioitem)
        {
            this$0 = audioplayer_1587660068_e654718aa1;
            item = audioitem;
        }
    }

    static final class EditTagsListener
        implements TrackTagsListener
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 this$0;

        @Override
        public final void onTagsRead(TrackTags track)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            Audioplayer_1587660068_e654718aa1.access$5300(this$0);
            this$0.editPath = item.path;
            // Without tags, title, artist and album start empty; the comment is always cleared.
            if (track != null)
            {
                this$0.editTitle = track.title;
                this$0.editArtist = track.artist;
                this$0.editAlbum = track.album;
            } else
            {
                this$0.editTitle = "";
                this$0.editArtist = "";
                this$0.editAlbum = "";
            }
            this$0.editComment = "";
            this$0.editName = item.name;
            Audioplayer_1587660068_e654718aa1.access$5100(this$0);
            // editing is set before dialog 2 is shown.
            this$0.editing = true;
            Audioplayer_1587660068_e654718aa1.access$5500(this$0);
            this$0.showDialog(2);
        }

        EditTagsListener(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1, AudioItem audioitem)
        {
            this$0 = audioplayer_1587660068_e654718aa1;
            item = audioitem;
        }
    }

    static final class EditTagsRunnable
        implements Runnable
    {
        final AudioItem item;
        final Audioplayer_1587660068_e654718aa1 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Audioplayer_1587660068_e654718aa1.access$5300(this$0);
            Audioplayer_1587660068_e654718aa1.access$5500(this$0);
            this$0.editPath = item.path;
            this$0.editTitle = "";
            this$0.editArtist = "";
            this$0.editAlbum = "";
            this$0.editComment = "";
            this$0.editName = item.name;
            Audioplayer_1587660068_e654718aa1.access$5100(this$0);
            this$0.editing = true;
            this$0.showDialog(2);
        }

        EditTagsRunnable(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1, AudioItem audioitem)
        {
            this$0 = audioplayer_1587660068_e654718aa1;
            item = audioitem;
        }
    }

    static final class EditTagsFailureRunnable
        implements Runnable
    {

        final Audioplayer_1587660068_e654718aa1 this$0;

        @Override
        public final void run()
        {
            // Dialog 3 is removed before the message; 1 is Toast.LENGTH_LONG.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        EditTagsFailureRunnable(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1)
        {
            this$0 = audioplayer_1587660068_e654718aa1;
        }
    }
}
