package com.MiraLor.DojaCat.Offlinesong;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What both player screens share: the list of their own playlist's songs, a tap downloading a
 * song through the bound AudioCacheService, a long press reading its tags for dialogs 3 and 2.
 */
public abstract class PlayerActivity extends Activity {
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Each song's cell text: its progress, "cached" or its error. */
    private final Map<AudioItem, String> states = new HashMap<AudioItem, String>();
    RecyclerView list;
    AudioCacheService cacheService;
    /** The running tag lookup; null when none is pending. */
    Thread tagLookup;

    private final Class<?> manager;
    private final String expandAction;
    private final String loadedAction;
    private final String notLoadedAction;
    private final String expandedAction;
    private final String playlistFile;
    private final String cacheFile;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notLoadedAction.equals(intent.getAction())) {
                // No saved playlist: expand a base one from the arrays and save it.
                setCurrentPlaylist(new Playlist(playlistFile, getTitle().toString()));
                startService(new Intent(expandAction, null, PlayerActivity.this, manager)
                        // Both managers read the same extra keys.
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                        .putExtra(Audioplayer_1587658715_647239e7dc_PlaylistManager.EXTRA_FILENAME, playlistFile));
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Downloads are then kept in this player's cache file and saved to it.
            cacheService.selectFile(cacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * @param manager    the player's PlaylistManager, with its EXPAND action and the broadcasts
     *                   that end a load or expansion
     */
    PlayerActivity(Class<?> manager, String expandAction, String loadedAction, String notLoadedAction,
                   String expandedAction, String playlistFile, String cacheFile) {
        this.manager = manager;
        this.expandAction = expandAction;
        this.loadedAction = loadedAction;
        this.notLoadedAction = notLoadedAction;
        this.expandedAction = expandedAction;
        this.playlistFile = playlistFile;
        this.cacheFile = cacheFile;
    }

    /** The manager's load intent for the playlist file. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The player's downloader, reporting to the player's listener for item. */
    abstract TrackDownloader createDownloader(AudioItem item);

    /** The message the player's download listener kept. */
    abstract String getErrorText();

    /** What runs on the main thread when item has no file. */
    abstract Runnable createNoFileRunnable(AudioItem item);

    /** Hands item's tags (null when none) to the player's callback, on the main thread. */
    abstract void onTagsRead(AudioItem item, TrackTags tags);

    /** What runs on the main thread when reading the tags failed. */
    abstract Runnable createFailureRunnable();

    /** Dialog 2, built from the player's current fields. */
    abstract Dialog createTagDialog();

    static String blank(String value) {
        return value != null ? value : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new SongAdapter());
        setContentView(list);

        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(notLoadedAction);
        filter.addAction(expandedAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_tags));
            return dialog;
        }
        return id == 2 ? createTagDialog() : super.onCreateDialog(id);
    }

    final void showPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null) {
            for (Playlist.Track track : playlist.tracks) {
                items.add(new AudioItem(track.title, track.file));
            }
        }
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows a download's progress in the item's cell; once done the item has its file.
     */
    final void showProgress(AudioItem item, DownloadProgress progress) {
        if (progress.done) {
            item.path = progress.path;
            showState(item, getString(R.string.status_cached));
        } else {
            showState(item, getString(R.string.status_progress, progress.bytes, progress.total));
        }
    }

    private void showState(AudioItem item, String text) {
        states.put(item, text);
        list.getAdapter().notifyItemChanged(items.indexOf(item));
    }

    final void download(AudioItem item) {
        createDownloader(item).start(item.uri, () -> showState(item, getErrorText()));
    }

    /**
     * Shows dialog 3 and reads item's tags off the main thread; the player's callbacks then show
     * dialog 2 or the failure toast. A long press while a lookup runs is ignored.
     */
    final void readTags(AudioItem item) {
        if (tagLookup != null && tagLookup.isAlive()) {
            return;
        }
        showDialog(3);
        tagLookup = new Thread(() -> {
            if (item.path.isEmpty() || !new File(item.path).exists()) {
                runOnUiThread(createNoFileRunnable(item));
                return;
            }
            try {
                TrackTags tags = TrackTags.read(item.path);
                runOnUiThread(() -> onTagsRead(item, tags));
            } catch (RuntimeException e) {
                runOnUiThread(createFailureRunnable());
            }
        });
        tagLookup.start();
    }

    /** Ends the pending tag lookup: its result has arrived. */
    final void endTagLookup() {
        tagLookup = null;
    }

    private final class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.song_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = items.get(position);
            View cell = holder.itemView;
            ((TextView) cell.findViewById(R.id.song_title)).setText(item.title);
            ((TextView) cell.findViewById(R.id.song_status)).setText(states.get(item));
            cell.setOnClickListener(view -> download(item));
            cell.setOnLongClickListener(view -> {
                readTags(item);
                return true;
            });
        }
    }
}
