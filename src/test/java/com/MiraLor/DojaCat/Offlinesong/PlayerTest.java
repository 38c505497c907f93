/*
 * Launches the real player activities under Robolectric with AudioCacheService bound, feeds them
 * playlists served from a local HttpServer, and checks what the list cells and dialogs show.
 * PlayerStart.launch starts each player, StartedServices runs the services it starts, and texts()
 * flattens the views into lines for comparison. One test loads the bundled example arrays. Others
 * exercise grid column choice on a large screen, caching a song by tap, and the track info dialog
 * or its failure toast on long press. The last covers a 404 song and the blank dialog shown when
 * there is no file.
 */
package com.MiraLor.DojaCat.Offlinesong;

import static com.MiraLor.DojaCat.Offlinesong.PlayerStart.launch;
import static com.MiraLor.DojaCat.Offlinesong.PlayerStart.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The exact bytes served for song.mp3. The cached file must match them.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();
    private final StartedServices services = new StartedServices();
    /**
     * Only set by tests that call savePlaylist, which is why stopServer checks for null.
     */
    private HttpServer server;

    @Before
    public void freshBroadcasts() {
        // The support library's singleton would keep earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves song.mp3 on 127.0.0.1 (anything else is 404) and saves a playlist of it and missing.mp3. */
    private void savePlaylist(String filename) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // With a length of -1, HttpServer sends no body. So any path other than song.mp3
            // answers 404 with nothing to read.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            if (found) {
                exchange.getResponseBody().write(SONG);
            }
            // The exchange is closed here because the body stream is not closed through
            // try-with-resources.
            exchange.close();
        });
        server.start();
        Playlist playlist = new Playlist("saved", "Saved");
        // Two tracks: song.mp3, which the server returns, and missing.mp3, which gets a 404. Each
        // track's title is derived from its file name.
        for (String name : new String[] { "song.mp3", "missing.mp3" }) {
            Playlist.Track track = new Playlist.Track();
            track.file = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
            track.title = "Title of " + name;
            playlist.tracks.add(track);
        }
        // The playlist is written under the player's own PLAYLIST_FILE name, so the launched
        // player loads it instead of its built-in arrays.
        new Playlist.PlaylistStore(playlist).write(RuntimeEnvironment.getApplication(), filename);
    }

    private static View cell(PlayerActivity player, int position) {
        // An index among the list's current child views. With the two or three rows these tests
        // wait for, it matches the item position.
        return player.list.getChildAt(position);
    }

    private static String status(PlayerActivity player, int position) {
        return ((TextView) cell(player, position).findViewById(R.id.song_status)).getText().toString();
    }

    private static Dialog dialog2() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing and is not a ProgressDialog. Otherwise
        // this returns null, so a busy indicator is never taken for the info dialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    @Test
    public void firstStartExpandsTheArraysIntoTheListAndSavesThem() throws Exception {
        PlayerActivity player = launch(Audioplayer_1587658715_647239e7dc.class);
        File saved = player.getFileStreamPath(Audioplayer_1587658715_647239e7dc.PLAYLIST_FILE);
        // The test waits until all three rows are laid out and the playlist file exists, which
        // shows the expanded arrays were also saved.
        services.runUntil(() -> player.list.getChildCount() == 3 && saved.exists());
        // Each cell yields two lines: the title, then an empty second text.
        assertEquals("First Song\n\nSecond Song\n\nThird Song\n\n", texts(player.list));
        // A small screen keeps the requested column.
        assertEquals(1, ((GridLayoutManager) player.list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "large-port-xhdpi")
    public void largeScreenPicksMoreColumns() throws Exception {
        PlayerActivity player = launch(Audioplayer_1587658715_647239e7dc.class);
        GridLayoutManager grid = (GridLayoutManager) player.list.getLayoutManager();
        // 480 dp wide, the list 960 px: columns of 480 px match the screen width best.
        services.runUntil(() -> player.list.getChildCount() == 3 && grid.getSpanCount() == 2);
        // Shown again, it starts from the requested column, not from the 2 it picked.
        ViewGroup content = player.findViewById(android.R.id.content);
        // Removing the list and adding it back makes it measure again from the requested column
        // count. Afterwards 2 must be chosen again.
        content.removeView(player.list);
        content.addView(player.list);
        services.runUntilQuiet();
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void savedPlaylistLoadsTapCachesSongLongPressShowsTagsOrToast() throws Exception {
        savePlaylist(Audioplayer_1587660068_e654718aa1.PLAYLIST_FILE);
        Audioplayer_1587660068_e654718aa1 player = launch(Audioplayer_1587660068_e654718aa1.class);
        // The test waits for both rows and the bound cache service, because the tap below calls
        // into that service.
        services.runUntil(() -> player.list.getChildCount() == 2 && player.cacheService != null);
        assertEquals("Title of song.mp3\n\nTitle of missing.mp3\n\n", texts(player.list));

        cell(player, 0).performClick();
        // The tap downloads song.mp3 through the cache service. The cell's status text turns
        // "cached" once it is done.
        services.runUntil(() -> status(player, 0).equals("cached"));
        AudioItem item = player.items.get(0);
        assertTrue(player.cacheService.isCached(item.uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));

        // Tags are registered with the shadow retriever for the cached path so the dialog has
        // values to show. Album and comment stay unset, which is why they appear empty.
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist X");
        cell(player, 0).performLongClick();
        services.runUntil(() -> dialog2() != null);
        assertEquals("Title\nTagged\nArtist\nArtist X\nAlbum\n\nComment\n\nFile name\nsong.mp3\nPath\n" + item.path + "\n",
                texts(dialog2().findViewById(android.R.id.custom)));
        dialog2().dismiss();

        // This makes the retriever throw for the same path. The next long press then shows the
        // unable_to_get_track_info toast and no dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.path), new IllegalArgumentException());
        cell(player, 0).performLongClick();
        services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog2() == null);
    }

    @Test
    public void tapOnA404SongShowsTheErrorAndLongPressWithoutFileTheBlankDialog() throws Exception {
        savePlaylist(Audioplayer_1587658715_647239e7dc.PLAYLIST_FILE);
        Audioplayer_1587658715_647239e7dc player = launch(Audioplayer_1587658715_647239e7dc.class);
        services.runUntil(() -> player.list.getChildCount() == 2 && player.cacheService != null);

        cell(player, 1).performClick();
        // The test first waits for the 404 to set lastErrorMessage, then for row 1's status text
        // to show that same message.
        services.runUntil(() -> player.lastErrorMessage != null);
        services.runUntil(() -> status(player, 1).equals(player.lastErrorMessage));
        assertFalse(player.lastErrorMessage.isEmpty());

        // missing.mp3 has no cached file. The dialog still opens, showing the playlist title and
        // an empty value after each label.
        cell(player, 1).performLongClick();
        services.runUntil(() -> dialog2() != null);
        String shown = texts(dialog2().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Title of missing.mp3\n") && shown.contains("Artist: \nAlbum: \nGenre: \nComment: \nPath: \n"));
    }
}
