package com.MiraLor.DojaCat.Offlinesong;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems by the URI their song comes from, at most a given number of them.
 * Past that the least recently used entry is dropped and its cached file deleted. Its methods are
 * synchronized, since the saver, loader and updater services use maps off the main thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * Told when an entry dropped for room had its cached file deleted, or failed to.
         *
         * @param fileName    the name of the deleted file
         */
        void onDeleted(String fileName, String path, boolean success);
    }

    /**
     * Stands for no map yet; AudioCacheService.onCreate replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change.
     */
    public CacheEventListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // Access order: the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteCachedFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteCachedFile(CacheItem item)
    {
        File file = new File(item.path);

        if (item.cached && file.exists()) {
            boolean success = file.delete();

            if (deleteListener != null) {
                deleteListener.onDeleted(file.getName(), item.path, success);
            }
        }
    }

    /**
     * The entry for uri, made when absent.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }

        return item;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri)
    {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = item(uri);

        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized String getPath(String uri)
    {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    /**
     * @return    The name of the entry's file, "" when it has none
     */
    public synchronized String getFileName(String uri)
    {
        return new File(getPath(uri)).getName();
    }

    public synchronized void setValue(String uri, int value)
    {
        item(uri).value = value;
    }

    /**
     * Sets the progress, and the status too unless overrideStatus is null.
     */
    public synchronized void setProgress(String uri, int progress, CacheItem.Status overrideStatus)
    {
        item(uri).progress = progress;

        if (overrideStatus != null) {
            setStatus(uri, overrideStatus);
        }
    }

    /**
     * The folder songs are kept in.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * @return    A path in getDirectory() named after the URI's last segment
     */
    public String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();

        if (name == null || name.length() == 0) {
            name = Integer.toHexString(uri.hashCode());
        }

        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the other map's entries; they replace entries of the same URI.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the entries, least recently used first, a line each: URI, path, cached, status, value
     * and progress, separated by tabs.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

        try {
            for (CacheItem item : items.values()) {
                out.write(item.uri + '\t' + item.path + '\t' + item.cached + '\t' + item.status + '\t'
                        + item.value + '\t' + item.progress + '\n');
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries that writeTo wrote to file.
     *
     * @throws java.io.FileNotFoundException    when there is no such file
     */
    public synchronized void readFrom(File file) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        try {
            String line;

            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);

                if (fields.length != 6) {
                    throw new IOException("Bad audio cache line: " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.value = Integer.parseInt(fields[4]);
                item.progress = Integer.parseInt(fields[5]);
                items.put(item.uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache line", e);
        } finally {
            in.close();
        }
    }
}
