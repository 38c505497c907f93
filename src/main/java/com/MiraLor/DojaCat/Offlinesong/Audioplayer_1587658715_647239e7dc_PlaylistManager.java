/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and through a status that every setStatus call persists to
 * SharedPreferences. A load reads a store's header, rejects stale data, then reads the playlist
 * and makes it the static current playlist. An expand builds a new playlist from four string-array
 * resources, seeded with the current playlist's playback state, and can save it afterwards. A save
 * writes the current playlist. Cancel requests arrive on the main thread and set the volatile
 * flags and store or expander state that the worker checks after its blocking steps.
 */
package com.MiraLor.DojaCat.Offlinesong;

import static com.MiraLor.DojaCat.Offlinesong.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MiraLor.DojaCat.Offlinesong.Playlist.PlaylistExpander;
import com.MiraLor.DojaCat.Offlinesong.Playlist.PlaylistStore;
import com.MiraLor.DojaCat.Offlinesong.Playlist.PlaylistStore.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587658715_647239e7dc_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = prefix() + "action.LOAD";
	public static final String ACTION_EXPAND = prefix() + "action.EXPAND";
	public static final String ACTION_SAVE = prefix() + "action.SAVE";
	public static final String ACTION_CANCEL = prefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast." + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast." + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast." + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = prefix() + "broadcast." + "ERROR";

	public static final String EXTRA_FILENAME = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long: zero or negative turns off the age check in loadPlaylist, and a load intent
	 * without it falls back to 86400000 ms, one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.MiraLor.DojaCat.Offlinesong.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store from the latest load or save, so a cancel from the main thread reaches
	 * whichever read or write is running.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and never reset in this class, so later loads and expands handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; successful loads and expands replace it, while
	 * expands and saves read it.
	 */
	private static Playlist currentPlaylist;

	public static String prefix()
	{
		return "com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587658715_647239e7dc" + ".PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587658715_647239e7dc_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a stored playlist of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public Audioplayer_1587658715_647239e7dc_PlaylistManager()
	{
		super("Audioplayer_1587658715_647239e7dc_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left to finish, while a running read or write of any other
		// operation is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isReading() || store.isWriting()))
			{
				store.state = CancelState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isQueued() || expander.isExpanding())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once even while
	 * onHandleIntent is busy; the cancel intent is still queued afterwards but matches no branch
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
				{
					store.state = CancelState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after loading, so it wins over a successful read: the
				// playlist is discarded and the current playlist is left unchanged.
				if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null)
				{
					if (p != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(p);

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// The status extra may be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the store reported a failed header read.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);

				// Expansion starts from the static current playlist; with none, control drops to
				// the error report at the end of this branch.
				Playlist p = Audioplayer_1587658715_647239e7dc_PlaylistManager.getCurrentPlaylist();
				String playlistID = null;
				Playlist expandedPlaylist = null;

				if (p != null)
				{
					playlistID = p.id;
					// Missing ids default to 0, which is not a valid resource id, so callers must
					// supply all four arrays.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else
					{
						final Resources resources = p != null ? getResources() : null;
						if (resources != null)
						{
							expander = new PlaylistExpander(p.id, p.title);
							if (expander != null)
							{
								String files[] = resources.getStringArray(filesResID);

								String titles[] = resources.getStringArray(titlesResID);

								String descriptions[] = resources.getStringArray(descriptionsResID);

								String trackTypes[] = resources.getStringArray(trackTypesResID);

								// Carries the track, repeat mode, shuffle flag and position of the
								// current playlist into the expanded one.
								expander.currentTrack = p.currentTrack;
								expander.repeatMode = p.repeatMode;
								expander.shuffle = p.shuffle;
								expander.position = p.position;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel issued through expander.cancel() while expanding discards any
					// result built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(EXPANDED);
						// AudioService is told first, then the current playlist is replaced and
						// listeners are notified.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs in the same worker call, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				}
				// Reached only when there was no current playlist to expand.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist p = getCurrentPlaylist();
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Every change is persisted so that other components can read it through readStatus without
	 * binding to this service.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		writeStatus("STATUS", s);
	}

	private void broadcastSaved(String filename)
	{
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void savePlaylist(Playlist p, final String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(SAVING);
			// Stored in the field so a cancel request can target this write; onDestroy leaves it
			// alone because status is SAVING.
			store = new PlaylistStore(p);
			if (store == null)
			{
				return;
			}
			try
			{
				store.write(this, filename);
				setStatus(SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached only after an IOException, as the success path returns early.
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set last, which is how receivers tell a cancellation from a
		// failure.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(error);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		// The name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences("com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587658715_647239e7dc.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the matching
				// broadcast goes out.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written; valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.MiraLor.DojaCat.Offlinesong.Audioplayer_1587658715_647239e7dc.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// A new store per load, so cancel checks in onHandleIntent see this read's state.
		store = new PlaylistStore();
		Playlist playlist = null;
		if (store != null)
		{
			try
			{
				// Captured before reading the header, so the age does not include the read time.
				final long currentMillis = System.currentTimeMillis();
				store.readHeader(this, filename);
				if (store.isCancelled() || store.hasFailed())
				{
					return null;
				}
				// For example, with a max age of 86400000 and a timestamp 90000000 ms in the past,
				// the age exceeds the limit and the load is STALE; a timestamp in the future gives
				// a negative age and is stale too.
				final long ageMillis = currentMillis - store.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(STALE);
					return null;
				}
				playlist = store.readPlaylist(this);
				setStatus(FRESH);
				// AudioService gets the playlist before onHandleIntent checks cancellation and
				// sets the current playlist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached only after an IOException other than a missing file.
			setStatus(ERROR_LOADING);
			return null;
		}
		return playlist;
	}
}
