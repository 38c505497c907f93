/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * most recent playlist with track data from string-array resources, and saving a playlist to a
 * file. Each step sets a PlaylistStatus that is held in a field and also committed to private
 * SharedPreferences, so the static getStatus helpers can report progress without binding to the
 * service. Results go out as local broadcasts whose actions share one prefix. The loaded or
 * expanded playlist is kept in a static field, which the expand and save actions read, so a load
 * normally comes first. A cancel request is handled in onStartCommand on the main thread before it
 * reaches the queue.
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

public class Audioplayer_1587655718_5b062f9ee2_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, so a broadcast action is PREFIX +
     * "broadcast." + name, for example PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = "com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587655718_5b062f9ee2.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * These names are only ever sent appended to BROADCAST_ACTION_PREFIX.
     */
    private static final String PLAYLIST_LOADED_ACTION_NAME = "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION_NAME = "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION_NAME = "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION_NAME = "PLAYLIST_SAVED";
    private static final String ERROR_ACTION_NAME = "ERROR";
    private static final String BROADCAST_ACTION_PREFIX = PREFIX + "broadcast.";

    // Local preferences
    private static final String PLAYLIST_PREFERENCES_NAME = "com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587655718_5b062f9ee2.PlaylistManager";
    /**
     * Holds the enum constant's name as a string; getStatus turns it back with
     * PlaylistStatus.valueOf.
     */
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.";
    /**
     * Request extras and broadcast extras use the same keys, so receivers read EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS with these names.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Ids of the four string arrays that the expand action reads and passes to the expander as
     * parallel arrays.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Playlist from the last playlist action (or from elsewhere the last time the playlist was loaded)
     */
    private static Playlist lastPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; nothing in this class clears it, so later load or expand
     * intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced on every load and save, so a cancel reaches only the most recent store.
     */
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587655718_5b062f9ee2_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to start this service to load the specified playlist
     *
     * @param context Context for creating the intent
     * @param filename Filename of file containing the playlist
     * @return The intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service with the load action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587655718_5b062f9ee2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist; an intent without this extra gets
        // the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
        return intent;
    }

    /**
     * Reads only the header first, to check the timestamp, and reads the body only if the playlist
     * is fresh enough. Returns null when the playlist is stale, missing, unreadable, or when the
     * header read was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        loader = new Playlist.PlaylistStore();
        if (loader == null) {
            return null;
        }

        Playlist pl = null;
        try {
            // Taken before the header read, so the time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            loader.readHeader(this, filename);
            // On a cancelled or failed header read no status is set here, so the status stays
            // LOADING and null is returned.
            if (!(loader.isCancelled() || loader.hasFailed())) {
                long ageMs = now-loader.timestamp;
                // Example: maxAgeMs 86400000 and a timestamp 90000000 ms old gives ageMs >
                // maxAgeMs, so STALE. A timestamp in the future gives a negative age and is also
                // stale.
                if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) { // Age limit of playlist has been exceeded
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(pl);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Loads the current playlist status from local preferences store
     *
     * @return The current playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(SHARED_PREF_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns the common prefix of this service's action names
     *
     * @return The action prefix, with a terminating '.' appended
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the most recently loaded playlist
     *
     * @param playlist The playlist to set
     */
    static void setLastPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later expand or save intent works on.
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. An IOException falls through to the same end; only a successful write
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current playlist status and saves into local preferences store
     *
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves the broadcasts of this instance, and the stored copy serves the static
        // status helpers.
        saveStatus(SHARED_PREF_STATUS_KEY, status);
    }

    /**
     * Broadcasts a message when a playlist is saved to file
     *
     * @param filename Filename of file containing the loaded playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_SAVED_ACTION_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a playlist status keyed value into local preferences store
     *
     * @param key Key retrieving the value
     * @param value Playlist status value to store
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences pref = getSharedPreferences(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so a status helper called right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     *
     * @param filename Filename of file from which the error occurred, or null
     * @param playlistId ID of playlist which the error occurred, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + ERROR_ACTION_NAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so a receiver can tell whether loading,
        // expanding or saving failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the most recently loaded playlist
     *
     * @return The most recently loaded playlist
     */
    static Playlist getLastPlaylist() {
        return Audioplayer_1587655718_5b062f9ee2_PlaylistManager.lastPlaylist;
    }

    /**
     * These helpers read the stored status, not a live service field, so they return the last
     * status written, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1587655718_5b062f9ee2_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a store that is reading or writing, except while the status is SAVING, and cancels
     * an expander that is expanding or queued.
     */
    @Override
    public void onDestroy() {
        // Cancel any activity
        if ((this.status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if ((expander != null) && (expander.isExpanding() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can pass a null intent, which is ignored here.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day applies only when the extra is absent.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the playlist
            final Playlist pl = this.loadPlaylist(filename, maxAgeMs);
            // The cancel check comes after the load and replaces whatever status loadPlaylist set,
            // even FRESH, so no loaded broadcast is sent.
            if (this.cancelled
                    || ((this.loader != null) && this.loader.isCancelled())
                    || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                if (pl != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_LOADED_ACTION_NAME);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored so later expand and save intents work on this playlist.
                    lastPlaylist = pl;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    this.broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            else {
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_NOT_LOADED_ACTION_NAME);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can tell why nothing was loaded.
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, (filename != null ? filename : ""));
                this.broadcastManager.sendBroadcast(bcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the stored playlist; with none stored, the action ends as
            // ERROR_EXPANDING and the error broadcast has no id.
            final Playlist plIn = Audioplayer_1587655718_5b062f9ee2_PlaylistManager.lastPlaylist;
            final String plInId = (plIn != null ? plIn.id : "");
            if (plIn != null) {
                // Each id defaults to 0 when its extra is absent.
                final int fileArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typeArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist plOut = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plInId);
                    return;
                }
                else if (plIn != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the source playlist's id, title and metadata, then the
                        // four arrays, and build produces the new playlist.
                        this.expander = new Playlist.PlaylistExpander(plIn.id, plIn.title);
                        if (this.expander != null) {
                            final String[] fileArray = resources.getStringArray(fileArrayRes);
                            final String[] titleArray = resources.getStringArray(titleArrayRes);
                            final String[] descArray = resources.getStringArray(descArrayRes);
                            final String[] typeArray = resources.getStringArray(typeArrayRes);
                            this.expander.description = plIn.description;
                            this.expander.category = plIn.category;
                            this.expander.author = plIn.author;
                            this.expander.imageUrl = plIn.imageUrl;
                            plOut = this.expander.expand(fileArray, titleArray, descArray, typeArray)
                                    .build();
                        }
                    }
                }
                // Checked after expansion because a cancel from the main thread calls
                // expander.cancel while expand is running.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plInId);
                    return;
                }
                if (plOut != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the stored playlist is then replaced, so a later
                    // save writes the expanded version.
                    AudioService.onPlaylistExpanded(plOut);
                    if (plOut != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_EXPANDED_ACTION_NAME);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = plOut;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
                        this.broadcastManager.sendBroadcast(bcastIntent);
                        // The save happens after the expanded broadcast, moving the status on to
                        // SAVED or ERROR_SAVING with their own broadcasts.
                        if (saveAfterExpanding) {
                            savePlaylist(plOut, filename);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plInId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the stored playlist; if none is stored, savePlaylist ends in ERROR_SAVING.
            savePlaylist(Audioplayer_1587655718_5b062f9ee2_PlaylistManager.lastPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Cancel any activity
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels active work.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
