/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome with local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through a Playlist.PlaylistStore, and expansion goes through a
 * Playlist.PlaylistExpander built from string-array resources. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * getStatus helpers. The static current playlist links the requests: load and expand set it, and
 * expand and save read it, so an expand or save needs an earlier successful load or expand. A
 * cancel intent is intercepted on the main thread in onStartCommand, which flags the store and
 * expander that the worker thread is using.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1587660068_e654718aa1_PlaylistManager extends IntentService {

    /**
     * These hold the store and expander of the request in progress. They are written on the worker
     * thread and read by onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * A cancel intent sets this and nothing in this class clears it. Every later load in this
     * service instance, and every later expand that finds a current playlist, then reports a
     * cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared between intents; expand and save
     * operate on it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status given to setStatus; it is the value put into the error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX =
            "com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587660068_e654718aa1.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.";
    /**
     * ACTION_PREFIX is a compile-time constant, so getActionPrefix already returns it while these
     * static fields are initialized in order.
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name, as produced by name(), at the time of the broadcast.
     */
    public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Shared preferences file in which setStatus persists the status under PREFERENCES_KEY_STATUS.
     */
    public static final String PREFERENCES_NAME =
            "com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587660068_e654718aa1.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Reads the status persisted by setStatus, so callers outside the service can follow progress;
     * returns UNKNOWN when nothing has been stored yet. putStatus writes the value with name(),
     * which is what valueOf parses back; any other text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates a PlaylistManager; the class name is used to name the worker thread.
     */
    public Audioplayer_1587660068_e654718aa1_PlaylistManager() {
        super(Audioplayer_1587660068_e654718aa1_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that loads the playlist from the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in load, which applies only when the limit
        // is above zero.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587660068_e654718aa1_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix for Actions in this package.
     *
     * @return The prefix for all Action names in this package.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * still running in onHandleIntent on the worker thread. The cancel intent is still passed to
     * super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which applies the cancellation to the
                // store and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a running load, save or expansion of the playlist, if applicable.
     */
    @Override
    public void onDestroy() {
        // Cancel loading the playlist, if applicable.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isReading() || playlistStore.isWriting())) {
            // The store is flagged only while it is reading or writing and the status is not
            // SAVING, so a store that is writing for a save is not flagged here.
            playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        // Cancel getting additional data for the playlist, if applicable.
        if (playlistExpander != null &&
            (playlistExpander.isExpanding() || playlistExpander.isQueued())) {
            playlistExpander.cancel();
        }
        // Chain to default behavior.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. For a load, the cancel flags are checked
     * before the result, so a cancelled load reports CANCELLED_LOADING even if a playlist came
     * back.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Defaults to one day.
                long maxAge =
                        intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                                86400000L);
                // A missing or empty filename fails before any store is created, with
                // ERROR_LOADING in the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = load(filename, maxAge);
                if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before receivers are told,
                        // so a receiver can read it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // Missing resource ids default to 0, which is not a valid resource id, so
                    // callers must supply all four arrays.
                    int filesResID = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; save itself also refuses a null or empty name and then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
                                                            false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the current playlist's id and title plus the
                            // metadata copied below, and expand() with the four string arrays
                            // followed by build() yields the expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                             playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID),
                                         titles = resources.getStringArray(titlesResID),
                                         descriptions =
                                                 resources.getStringArray(descriptionsResId),
                                         trackTypes =
                                                 resources.getStringArray(trackTypesResId);
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.expirationTimestamp = playlist.expirationTimestamp;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                                                           trackTypes)
                                                                   .build();
                            }
                        }
                    }
                    // The expander's own cancel flag decides between the two outcomes. If no
                    // expander was created because resources were null, expandedPlaylist is still
                    // null and this reports ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService learns of the expanded playlist before the broadcast
                            // goes out and before the current playlist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs in the same worker call, so its SAVING and then
                                // SAVED or ERROR_SAVING statuses overwrite EXPANDED.
                                save(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist, meaning no earlier successful load or expand,
                    // so id stays null and the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no loaded or expanded playlist, or a null or empty filename, save reports
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                save(getCurrentPlaylist(),
                     intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit() writes the change to storage before returning, unlike apply().
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates both the field used in broadcasts and the persisted copy read by getStatus; every
     * status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_KEY_STATUS, status);
    }

    /**
     * Each optional extra is added only when it is non-null; the status extra is always present
     * and reflects the most recent setStatus.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the header first, so age is checked before the whole playlist is read. Example: maxAge
     * 86400000 and a file written two days ago give an age of 172800000, above the limit, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is also STALE, and maxAge 0 skips the test.
     */
    private Playlist load(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                long currentTimestamp = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                // A cancelled or failed header read returns null without changing the status, so
                // LOADING stays in place.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                long age = currentTimestamp - playlistStore.timestamp;
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent broadcasts it and
                // makes it current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A new store wraps the playlist and replaces any previous store, so onStartCommand and
     * onDestroy act on this write. Missing input or an IOException falls through to ERROR_SAVING
     * and an error broadcast, while success returns early after the saved broadcast.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
