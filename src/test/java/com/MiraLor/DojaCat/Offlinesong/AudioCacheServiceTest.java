package com.MiraLor.DojaCat.Offlinesong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives AudioCacheService as the app does, through its intents and its LocalBinder, with the
 * services it starts run for real and a local HTTP server as the song source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String APP = "com.MiraLor.DojaCat.Offlinesong.";
    private static final String EXTRA = APP + "extra.";
    /**
     * 200000 bytes, filled once in the static block below. Downloaded files are compared to this
     * array byte for byte.
     */
    private static final byte[] SONG = new byte[200000];

    static {
        // Seed 1 gives the same bytes on every run, so a failing byte comparison can be
        // reproduced.
        new Random(1).nextBytes(SONG);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keeps every matching local broadcast in arrival order; received(String) searches this list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException
    {
        // song.mp3 answers at once, page.html as text/html, slow.mp3 a chunk every 10 ms
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. The path alone picks the content type and the pacing.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // For slow paths the declared length is 1 << 22 = 4194304 bytes, which is exactly 512
            // chunks of 8192. Other paths declare SONG.length, 200000.
            exchange.sendResponseHeaders(200, slow ? 1 << 22 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only slow paths loop. Each chunk sleeps 10 ms, so the stream runs for at least
                // 512 × 10 ms = 5.12 s. That leaves time for the cancel test to act mid-download.
                for (int i = 0; slow && i < 512; i++) {
                    out.write(SONG, 0, 8192);
                    out.flush();
                    Thread.sleep(10);
                }
                out.write(SONG);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // These are the six broadcast actions the assertions look for, each under the app prefix
        // plus "AudioCache.broadcast.".
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if each of its categories is in the filter. Adding
        // DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        // Services are destroyed before the receiver goes, so broadcasts sent while they shut down
        // are still recorded.
        services.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private String url(String path)
    {
        // The server was bound to port 0, so the port it actually received is read back for each
        // URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name)
    {
        // setClass makes the intent explicit, so it reaches AudioCacheService whatever its action.
        return new Intent(APP + "AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /**
     * Starts AudioCacheService and binds it, as a player screen does.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() throws Exception
    {
        // The service is started first and then bound, so it keeps running after the binder is
        // returned.
        AudioCacheService service = services.start(action("START"));
        // onBind returns the service's LocalBinder, and getService() hands back the same instance.
        // That is why the unchecked cast is suppressed.
        return ((LocalBinder<AudioCacheService>) service.onBind(action("START"))).getService();
    }

    /**
     * Binds the service and selects a cache file, as a player screen does, and lets its load end.
     */
    private AudioCacheService bindWithFile(String file) throws Exception
    {
        AudioCacheService service = bind();
        // Selecting a file starts a load. runUntilQuiet waits for it to finish, so entries read
        // from disk are present before the test continues.
        service.selectFile(file);
        services.runUntilQuiet();
        return service;
    }

    /**
     * The first broadcast received with this action (after the app's prefix), or null.
     */
    private Intent received(String action)
    {
        // Returns the earliest broadcast with that action, so an action sent twice yields its
        // first intent.
        for (Intent intent : received) {
            if (intent.getAction().equals(APP + action)) {
                return intent;
            }
        }
        return null;
    }

    private void download(AudioCacheService service, String uri) throws Exception
    {
        // A true return only means the request was accepted. Being cached is checked after the
        // started work has run.
        assertTrue(service.downloadFile(uri));
        services.runUntilQuiet();
        assertTrue(service.isCached(uri));
    }

    private static AudioCacheMap readCacheFile(File file) throws IOException
    {
        // Room for 8 entries and no eviction listener. The map is only read from the file, never
        // filled past that size.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(file);
        return map;
    }

    @Test
    public void downloadIntentCachesTheSongAndSendsTheAutoplayIntent() throws Exception
    {
        String uri = url("/song.mp3");
        // FLAG_IMMUTABLE is passed so the PendingIntent can be created. Its action is what the
        // last assertion looks for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = bind();

        // The download arrives as a started intent rather than a method call, carrying the URI
        // plus the autoplay flag and PendingIntent.
        services.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        services.runUntilQuiet();

        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // Local broadcasts do not go through the application's sendBroadcast. The first broadcast
        // Robolectric records there is therefore the autoplay PendingIntent being fired.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedSongIsNotDownloadedAgain() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = bind();
        download(service, uri);

        // A second request is still accepted, but it starts no service. The reply comes only as an
        // ALREADY_IN_CACHE broadcast.
        assertTrue(service.downloadFile(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        services.runUntilQuiet();
        assertEquals(service.getFilePath(uri), received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing runs, so the service is not left in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedMimeTypeEndsInError() throws Exception
    {
        String uri = url("/page.html");
        AudioCacheService service = bind();

        assertTrue(service.downloadFile(uri));
        services.runUntilQuiet();

        // The error message names the refused type, here text/html. No cached file is left behind.
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        final String uri = url("/slow.mp3");
        final AudioCacheService service = bind();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);

        assertTrue(service.downloadFile(uri));
        // Running: its progress shows in the download notification
        services.runUntil(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        service.cancelDownload(uri);
        services.runUntilQuiet();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteIntentDeletesTheCachedSong() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = bind();
        download(service, uri);
        String path = service.getFilePath(uri);

        services.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The test waits for the DELETED broadcast instead of full quiet, then checks both the
        // file and the entry.
        services.runUntil(() -> received("AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void entriesSavedOnDestroyAreLoadedByAFreshService() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = bindWithFile("saved-cache");
        // Both a value and a status are set, so the save and the reload are shown to keep each
        // field.
        service.setItemValue(uri, 7);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

        // Destroying the service is what writes the entries to "saved-cache".
        services.destroy(AudioCacheService.class);
        services.runUntilQuiet();
        // A new process has no maps registered
        AudioCacheService.putCacheMap("saved-cache", null);
        // With the registered map cleared, the fresh service can only get value 7 back by reading
        // the file.
        AudioCacheService fresh = bindWithFile("saved-cache");

        assertEquals(7, fresh.getItem(uri).value);
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);
    }

    @Test
    public void selectFileSavesTheCurrentFileAndSwitches() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = bindWithFile("first-cache");
        service.setItemValue(uri, 7);

        // Switching files writes "first-cache" to disk before the other file becomes current;
        // readCacheFile then reads that written copy.
        service.selectFile("second-cache");
        services.runUntilQuiet();
        assertFalse(service.hasEntry(uri));
        assertEquals(7, readCacheFile(app.getFileStreamPath("first-cache")).getItem(uri).value);

        service.selectFile("first-cache");
        // Checked right after selectFile with nothing run in between, so switching back has the
        // entries without waiting for a load.
        assertEquals(7, service.getItem(uri).value);
    }

    @Test
    public void requestLoadMergesTheOtherFileAndDeletesIt() throws Exception
    {
        String current = url("/current.mp3");
        String other = url("/other.mp3");
        final File otherFile = app.getFileStreamPath("other-cache");
        // "other-cache" gets an entry with value 2 and is then left for "current-cache", which
        // writes it to disk. The exists check below confirms that.
        AudioCacheService service = bindWithFile("other-cache");
        service.setItemValue(other, 2);
        service.selectFile("current-cache");
        services.runUntilQuiet();
        service.setItemValue(current, 1);
        assertTrue(otherFile.exists());

        // The merge adds the other file's entries to the current map, keeps the current ones, and
        // ends with the other file removed and a LOADED broadcast naming it.
        service.requestLoad("other-cache");
        // The file is deleted off the main thread
        services.runUntil(() -> !otherFile.exists());
        assertEquals("other-cache", received("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertEquals(2, service.getItem(other).value);
        assertEquals(1, service.getItem(current).value);
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception
    {
        String uri = url("/song.mp3");
        AudioCacheService service = bindWithFile("before-cache");
        // The download is accepted while "before-cache" is current.
        assertTrue(service.downloadFile(uri));

        // The switch comes before the download runs; its result goes to the updater
        service.selectFile("after-cache");
        services.runUntilQuiet();
        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // The finished download is found in the file that was current when it was requested,
        // pointing at a file with SONG's bytes, while the now-current map has no entry for it.
        AudioCacheMap before = readCacheFile(app.getFileStreamPath("before-cache"));
        assertTrue(before.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(before.getPath(uri)).toPath()));
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void saveOnlyIfChangedSavesOnlyAfterAChange() throws Exception
    {
        // With ONLY_IF_CHANGED set, a save starts only if entries changed since the last save.
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        AudioCacheService service = bindWithFile("changed-cache");

        services.start(save);
        // Nothing has changed since the load, so no save service is started.
        assertNull(shadowOf(app).peekNextStartedService());

        // Setting a status counts as a change, so the next save runs and writes the entry to
        // "changed-cache".
        service.setItemStatus(url("/song.mp3"), CacheItem.Status.DOWNLOADED);
        services.start(save);
        services.runUntilQuiet();
        assertTrue(readCacheFile(app.getFileStreamPath("changed-cache")).contains(url("/song.mp3")));

        services.start(save);
        // The previous save cleared the change, so a repeat starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws IOException
    {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records the evicted key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, path, success) -> deleted.add(fileName + " " + success));
        File[] files = new File[3];
        // Trace: song0 and song1 fill the map. At i = 2, song0 is read first, which leaves song1
        // least recently used. Adding song2 pushes the map to 3 entries, so song1 is evicted and
        // its file deleted, giving "song1 true".
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "song" + i);
            assertTrue(files[i].createNewFile());
            if (i == 2) {
                // "song0" was used after "song1"
                map.getItem("song0");
            }
            map.setPath("song" + i, files[i].getPath());
            map.setCached("song" + i, true);
        }

        assertEquals(Arrays.asList("song1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("song0") && map.contains("song2"));
    }
}
