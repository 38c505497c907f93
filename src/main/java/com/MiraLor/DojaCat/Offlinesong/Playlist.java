package com.MiraLor.DojaCat.Offlinesong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks, the fields the players show and its playback state.
 */
public class Playlist
{
    public String id, title, description, category, author, imageUrl;
    public long expirationTimestamp;
    public int currentTrack;
    public int repeatMode;
    public boolean shuffle;
    public long position;
    public final List<Track> tracks = new ArrayList<Track>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * One song of a playlist; file is its URL.
     */
    public static class Track
    {
        public String file, title, description, type;
    }

    /**
     * Writes a playlist with its save time to a file in the app's files dir and reads it back.
     * The file holds two lines: the save time in ms, then the playlist as one JSON object.
     * Content that does not parse marks the store failed instead of throwing.
     */
    public static class PlaylistStore
    {
        public enum CancelState { NONE, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a read or write.
         */
        public volatile CancelState state = CancelState.NONE;
        /**
         * Save time (ms) read by readHeader or written by write.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The playlist line of the file readHeader read.
         */
        private String body;
        private volatile boolean failed;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistStore()
        {
            this(null);
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file: its save time into timestamp, and the playlist for readPlaylist.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void readHeader(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            reading = true;
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                String header = in.readLine();
                String line = in.readLine();
                if (line == null)
                {
                    failed = true;
                    return;
                }
                timestamp = Long.parseLong(header);
                body = line;
            }
            catch (NumberFormatException e)
            {
                failed = true;
            }
            finally
            {
                in.close();
                reading = false;
            }
        }

        /**
         * Makes the playlist that readHeader read.
         *
         * @return The playlist, or null when cancelled or failed
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            if (isCancelled() || body == null)
            {
                return null;
            }
            reading = true;
            try
            {
                JSONObject o = new JSONObject(body);
                Playlist p = new Playlist(o.optString("id", null), o.optString("title", null));
                p.description = o.optString("description", null);
                p.category = o.optString("category", null);
                p.author = o.optString("author", null);
                p.imageUrl = o.optString("imageUrl", null);
                p.expirationTimestamp = o.getLong("expirationTimestamp");
                p.currentTrack = o.getInt("currentTrack");
                p.repeatMode = o.getInt("repeatMode");
                p.shuffle = o.getBoolean("shuffle");
                p.position = o.getLong("position");
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++)
                {
                    JSONObject t = tracks.getJSONObject(i);
                    Track track = new Track();
                    track.file = t.optString("file", null);
                    track.title = t.optString("title", null);
                    track.description = t.optString("description", null);
                    track.type = t.optString("type", null);
                    p.tracks.add(track);
                }
                return isCancelled() ? null : p;
            }
            catch (JSONException e)
            {
                failed = true;
                return null;
            }
            finally
            {
                reading = false;
            }
        }

        /**
         * Writes the playlist with the current time as its save time. A cancel before the file
         * is opened leaves the file as it was.
         *
         * @throws InterruptedIOException when cancelled
         */
        public void write(Context context, String filename) throws IOException
        {
            writing = true;
            try
            {
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("id", playlist.id).put("title", playlist.title);
                o.put("description", playlist.description).put("category", playlist.category);
                o.put("author", playlist.author).put("imageUrl", playlist.imageUrl);
                o.put("expirationTimestamp", playlist.expirationTimestamp);
                o.put("currentTrack", playlist.currentTrack).put("repeatMode", playlist.repeatMode);
                o.put("shuffle", playlist.shuffle).put("position", playlist.position);
                JSONArray tracks = new JSONArray();
                for (Track t : playlist.tracks)
                {
                    stopIfCancelled();
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                o.put("tracks", tracks);
                stopIfCancelled();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write((timestamp + "\n" + o + "\n").getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException e)
            {
                // Only non-finite numbers are refused, and a playlist holds none.
                throw new IOException(e);
            }
            finally
            {
                writing = false;
            }
        }

        private void stopIfCancelled() throws InterruptedIOException
        {
            if (isCancelled())
            {
                throw new InterruptedIOException("Playlist write cancelled");
            }
        }

        public boolean isCancelled()
        {
            return state == CancelState.CANCELLED;
        }

        /**
         * True when the file's content could not be read as a playlist.
         */
        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isWriting()
        {
            return writing;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types,
     * copying the fields set on it. expand queues the arrays; build makes the playlist.
     */
    public static class PlaylistExpander
    {
        public String description, category, author, imageUrl;
        public long expirationTimestamp;
        public int currentTrack;
        public int repeatMode;
        public boolean shuffle;
        public long position;
        private final String id;
        private final String title;
        private volatile String[][] queued;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Queues one track per entry of files, taking the same entry of the other arrays.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            queued = new String[][] { files, titles, descriptions, types };
            return this;
        }

        /**
         * Makes the playlist from the queued tracks.
         *
         * @return The playlist, or null when cancelled
         */
        public Playlist build()
        {
            String[][] arrays = queued;
            expanding = true;
            queued = null;
            try
            {
                Playlist p = new Playlist(id, title);
                p.description = description;
                p.category = category;
                p.author = author;
                p.imageUrl = imageUrl;
                p.expirationTimestamp = expirationTimestamp;
                p.currentTrack = currentTrack;
                p.repeatMode = repeatMode;
                p.shuffle = shuffle;
                p.position = position;
                for (int i = 0; arrays != null && i < arrays[0].length && !cancelled; i++)
                {
                    Track t = new Track();
                    t.file = arrays[0][i];
                    t.title = arrays[1][i];
                    t.description = arrays[2][i];
                    t.type = arrays[3][i];
                    p.tracks.add(t);
                }
                return cancelled ? null : p;
            }
            finally
            {
                expanding = false;
            }
        }

        /**
         * Stops a build in progress or to come.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isExpanding()
        {
            return expanding;
        }

        public boolean isQueued()
        {
            return queued != null;
        }
    }
}
