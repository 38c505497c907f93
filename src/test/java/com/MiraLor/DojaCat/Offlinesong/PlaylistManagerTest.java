/*
 * Runs the three playlist manager IntentServices through Robolectric's IntentServiceController and
 * checks the local broadcasts they send. Each broadcast is reduced to "NAME STATUS PLAYLIST_ID".
 * start() creates a manager holding one intent; run() registers a receiver, handles each intent,
 * destroys the manager, then idles the main looper so queued broadcasts arrive. Shared state is
 * read back through each manager's static playlist accessors and through AudioService's static
 * "playlist" field. The final tests use Playlist.PlaylistStore directly for bad content and
 * cancellation.
 */
package com.MiraLor.DojaCat.Offlinesong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading, expanding, saving and cancelling a playlist through the three managers as Android runs
 * them, then the store rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The extra-name prefix shared by all three managers. Only the action prefixes differ.
     */
    private static final String X = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.";
    private static final String A = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.getActionPrefix();
    private static final String B = Audioplayer_1587658715_647239e7dc_PlaylistManager.prefix();
    private static final String C = Audioplayer_1587660068_e654718aa1_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A created manager holding the intent, as Android starts one when none is running.
     */
    private static <T extends IntentService> IntentServiceController<T> start(Class<T> manager, Intent intent)
    {
        // The manager is only created here, not handed its intent. That lets a test deliver more
        // commands, such as a cancel, before run() handles it.
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /**
     * Hands each started manager's intent to its worker method, then ends it, and returns the
     * broadcasts sent, each as "NAME STATUS PLAYLIST_ID".
     */
    private List<String> run(final String prefix, IntentServiceController<?>... managers)
    {
        // Filled by the receiver in delivery order, so a test can assert the order of several
        // broadcasts.
        final List<String> got = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i)
            {
                // "broadcast." is 10 characters, so skipping the prefix plus 10 leaves the bare
                // name, e.g. "PLAYLIST_SAVED". Missing extras print as "null".
                got.add(i.getAction().substring(prefix.length() + 10) + " " + i.getStringExtra(X + "STATUS")
                        + " " + i.getStringExtra(X + "PLAYLIST_ID"));
            }
        };
        // Registered before any intent is handled, so no broadcast sent during handling is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (IntentServiceController<?> manager : managers)
        {
            // Each manager handles its intent on the calling thread and is then destroyed, as
            // Android does once the queue is empty.
            manager.handleIntent().destroy();
        }
        // The support LocalBroadcastManager delivers sendBroadcast calls on the main looper.
        // Idling it is what brings them to the receiver before it is removed.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps one run's receiver from collecting broadcasts meant for the next.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got;
    }

    /**
     * An expand intent for the app's example arrays.
     */
    private static Intent expand(String prefix)
    {
        // The four resource ids are passed as int extras; the manager reads the arrays from
        // resources.
        return new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static Playlist heldByAudioService()
    {
        // Read by reflection, since the test needs the playlist AudioService was handed after an
        // expand.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private static String describe(Playlist p)
    {
        // Joins every field of the playlist and each track's, so two playlists compare equal as
        // strings only if a save and load round trip kept all of them.
        StringBuilder s = new StringBuilder(p.id + "," + p.title + "," + p.description + "," + p.category + ","
                + p.author + "," + p.imageUrl + "," + p.expirationTimestamp + "," + p.currentTrack + ","
                + p.repeatMode + "," + p.shuffle + "," + p.position);
        for (Playlist.Track t : p.tracks)
        {
            s.append("|" + t.file + "," + t.title + "," + t.description + "," + t.type);
        }
        return s.toString();
    }

    private static Playlist playlist(String id)
    {
        // Every field is set to a value other than its default, so any field dropped by the store
        // changes describe().
        Playlist p = new Playlist(id, "Mix");
        p.description = "d";
        p.category = "Pop";
        p.author = "Me";
        p.imageUrl = "http://127.0.0.1/i.png";
        p.expirationTimestamp = 7;
        p.currentTrack = 1;
        p.repeatMode = 2;
        p.shuffle = true;
        p.position = 42;
        Playlist.Track t = new Playlist.Track();
        t.file = "http://127.0.0.1/a.mp3";
        t.title = "A";
        t.type = "audio/mpeg";
        p.tracks.add(t);
        return p;
    }

    @Test
    public void savedPlaylistLoadsFresh()
    {
        Playlist p = playlist("p1");
        Audioplayer_1587658715_647239e7dc_PlaylistManager.setCurrentPlaylist(p);
        Intent save = new Intent(B + "action.SAVE").putExtra(X + "FILENAME", "list");
        // A save reports neither a status nor a playlist id.
        assertEquals(asList("PLAYLIST_SAVED null null"), run(B, start(Audioplayer_1587658715_647239e7dc_PlaylistManager.class, save)));
        // Clearing the current playlist means a PLAYLIST_LOADED with id p1 can only come from the
        // file.
        Audioplayer_1587658715_647239e7dc_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(B + "action.LOAD").putExtra(X + "FILENAME", "list"); // one-day max age
        assertEquals(asList("PLAYLIST_LOADED null p1"), run(B, start(Audioplayer_1587658715_647239e7dc_PlaylistManager.class, load)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587658715_647239e7dc_PlaylistManager.readStatus(app));
        assertEquals(describe(p), describe(Audioplayer_1587658715_647239e7dc_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception
    {
        Audioplayer_1587660068_e654718aa1_PlaylistManager.setCurrentPlaylist(playlist("p2"));
        Intent save = new Intent(C + "action.SAVE").putExtra(X + "FILENAME", "list");
        run(C, start(Audioplayer_1587660068_e654718aa1_PlaylistManager.class, save));
        // Sleeping 2 ms makes the file older than the 1 ms MAX_AGE_MILLISECS given below.
        Thread.sleep(2); // the file is now older than the max age of 1 ms
        Intent load = new Intent(C + "action.LOAD").putExtra(X + "FILENAME", "list").putExtra(X + "MAX_AGE_MILLISECS", 1L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE null"), run(C, start(Audioplayer_1587660068_e654718aa1_PlaylistManager.class, load)));
    }

    @Test
    public void missingFileIsNotFound()
    {
        Intent load = Audioplayer_1587660068_e654718aa1_PlaylistManager.createLoadIntent(app, "none");
        // A file that was never written is reported as NOT_FOUND rather than as an error.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND null"), run(C, start(Audioplayer_1587660068_e654718aa1_PlaylistManager.class, load)));
    }

    @Test
    public void emptyFilenameIsErrorLoading()
    {
        Intent load = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.createLoadIntent(app, "");
        // An empty file name goes through the ERROR broadcast with ERROR_LOADING, not through
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING null"), run(A, start(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.class, load)));
    }

    @Test
    public void expandsFromArraysAndSaves()
    {
        // The base has no tracks, so every track after expanding comes from the arrays.
        Playlist base = new Playlist("p3", "Songs");
        base.category = "Pop";
        base.imageUrl = "http://127.0.0.1/i.png";
        Audioplayer_1587655718_5b062f9ee2_PlaylistManager.setLastPlaylist(base);
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the PLAYLIST_EXPANDED one,
        // in that order.
        Intent expand = expand(A).putExtra(X + "FILENAME", "list").putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals(asList("PLAYLIST_EXPANDED null p3", "PLAYLIST_SAVED null null"),
                run(A, start(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.class, expand)));
        Playlist handedOn = heldByAudioService();

        Audioplayer_1587655718_5b062f9ee2_PlaylistManager.setLastPlaylist(null);
        Intent load = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.createLoadIntent(app, "list");
        assertEquals(asList("PLAYLIST_LOADED null p3"), run(A, start(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.class, load)));
        Resources r = app.getResources();
        String[] files = r.getStringArray(R.array.playlist_files);
        String[] titles = r.getStringArray(R.array.playlist_titles);
        String[] descriptions = r.getStringArray(R.array.playlist_descriptions);
        String[] types = r.getStringArray(R.array.playlist_track_types);
        String expected = describe(base);
        // Expected tracks: one per index across the four arrays, appended after the base
        // playlist's own fields.
        for (int i = 0; i < files.length; i++)
        {
            expected += "|" + files[i] + "," + titles[i] + "," + descriptions[i] + "," + types[i];
        }
        assertEquals(expected, describe(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.getLastPlaylist()));
        // AudioService holds a playlist equal to the reloaded one, so the expanded playlist it was
        // handed matches what was saved.
        assertEquals(expected, describe(handedOn));
    }

    @Test
    public void theOtherManagersHandTheExpandedPlaylistOn()
    {
        Audioplayer_1587658715_647239e7dc_PlaylistManager.setCurrentPlaylist(new Playlist("p5", "Songs"));
        // No file name is given, so this only checks that expanding hands the playlist to
        // AudioService. The example arrays give three tracks.
        run(B, start(Audioplayer_1587658715_647239e7dc_PlaylistManager.class, expand(B)));
        assertEquals("p5", heldByAudioService().id);
        assertEquals(3, heldByAudioService().tracks.size());
        Audioplayer_1587660068_e654718aa1_PlaylistManager.setCurrentPlaylist(new Playlist("p6", "Songs"));
        run(C, start(Audioplayer_1587660068_e654718aa1_PlaylistManager.class, expand(C)));
        assertEquals("p6", heldByAudioService().id);
        assertEquals(3, heldByAudioService().tracks.size());
    }

    @Test
    public void expandWithoutPlaylistIsErrorExpanding()
    {
        Audioplayer_1587660068_e654718aa1_PlaylistManager.setCurrentPlaylist(null);
        // There is no current playlist and no array extras, so expanding ends in ERROR_EXPANDING.
        Intent expand = new Intent(C + "action.EXPAND");
        assertEquals(asList("ERROR ERROR_EXPANDING null"), run(C, start(Audioplayer_1587660068_e654718aa1_PlaylistManager.class, expand)));
    }

    @Test
    public void cancelReachesLaterLoad()
    {
        Intent load = Audioplayer_1587658715_647239e7dc_PlaylistManager.createLoadIntent(app, "none");
        IntentServiceController<?> manager = start(Audioplayer_1587658715_647239e7dc_PlaylistManager.class, load);
        // The cancel is delivered with start id 2 while the load is still unhandled. The load then
        // ends as CANCELLED_LOADING instead of NOT_FOUND.
        manager.get().onStartCommand(new Intent(B + "action.CANCEL"), 0, 2);
        assertEquals(asList("ERROR CANCELLED_LOADING null"), run(B, manager));
    }

    @Test
    public void badContentFailsWithoutException() throws Exception
    {
        // Three bad files: one with no header line, one whose body after the first line is not
        // JSON, and one with nothing after the first line.
        String[] contents = { "no header\n{}\n", "1\nnot json\n", "1\n" };
        for (String content : contents)
        {
            OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE);
            out.write(content.getBytes("UTF-8"));
            out.close();
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.readHeader(app, "bad");
            // readPlaylist is only called when readHeader did not already fail. Either way the
            // result must be null and the store must report failure.
            assertNull(content, store.hasFailed() ? null : store.readPlaylist(app));
            assertTrue(content, store.hasFailed());
        }
    }

    @Test
    public void cancelledStoreStops() throws Exception
    {
        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(playlist("p4"));
        // The store is marked cancelled before it writes. write must then throw
        // InterruptedIOException and leave no file behind.
        writer.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        try
        {
            writer.write(app, "list");
            fail();
        }
        catch (InterruptedIOException expected)
        {
            assertFalse(app.getFileStreamPath("list").exists());
        }
        // A normal write creates the file, so the cancelled read below is not failing for lack of
        // one.
        new Playlist.PlaylistStore(playlist("p4")).write(app, "list");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        store.readHeader(app, "list");
        // A cancelled read leaves the timestamp at 0 and yields no playlist.
        assertEquals(0, store.timestamp);
        assertNull(store.readPlaylist(app));
    }
}
