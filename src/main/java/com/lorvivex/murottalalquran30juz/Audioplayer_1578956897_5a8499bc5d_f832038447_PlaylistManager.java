package com.lorvivex.murottalalquran30juz;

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
 * Background service that loads, expands and saves a playlist one intent at a time. Results go out
 * as broadcasts, and the last status is also persisted in shared preferences so the static is*
 * queries can read it without a service instance.
 */
public class Audioplayer_1578956897_5a8499bc5d_f832038447_PlaylistManager extends IntentService
{
	public static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Every action and broadcast name is built from getKeyPrefix(), so changing the prefix renames
	 * all of them at once.
	 */
	protected static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
	protected static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
	protected static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
	protected static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives a single intent and service instance. Only a successful load
	 * or expand sets it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audioplayer_1578956897_5a8499bc5d_f832038447_PlaylistManager()
	{
		super("Audioplayer_1578956897_5a8499bc5d_f832038447_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent
	 * falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFile)
	{
		Intent intent = new Intent
		(
			ACTION_LOAD, null,
			context, Audioplayer_1578956897_5a8499bc5d_f832038447_PlaylistManager.class
		);

		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the status set to match. On
	 * a failed load it is set to ERROR_LOADING. On a cancelled one it is left as it was.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge)
	{
		this.playlistFile = new Playlist.PlaylistLoader();
		try
		{
			// remember the time when loading started
			long timeSaved = System.currentTimeMillis();

			// attempt to load the playlist from the file
			this.playlistFile.load(this, playlistFile);
			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
			{
				if (this.playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// calculate milliseconds since the playlist was updated
			long playlistAge = timeSaved - this.playlistFile.timestamp;

			// if max age is limited and the playlist file is too old...
			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
			{
				// the playlist is too old
				setStatus(PlaylistStatus.STALE);
				// Age is negative when the file timestamp is after the load start. Example:
				// maxAge 86400000 with age 90000000 is stale.
				return null;
			}

			// load the playlist
			Playlist playlist = this.playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// hand the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);

			// return the playlist that loaded
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// the playlist file does not exist at the specified location
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			// there was an error loading the playlist
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Must use the same preferences name and key as writeStatus. The stored string must be a
	 * PlaylistStatus constant name, because valueOf throws on anything else, so renaming a
	 * constant breaks stored values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// assume the status is unknown
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get the shared preferences used to store the status
		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_5a8499bc5d_f832038447.PlaylistManager", Context.MODE_PRIVATE);

		// make sure the shared preferences are available and the status is set
		if (statusPreferences != null && statusPreferences.contains("STATUS"))
		{
			// return the status stored in the preferences
			status = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getKeyPrefix()
	{
		return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_5a8499bc5d_f832038447.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null or empty file name reports ERROR_SAVING and broadcasts an error instead of throwing.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile)
	{
		if (playlist == null || playlistFile == null || "".equals(playlistFile))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(playlistFile, null);
			return;
		}

		// update the status to saving
		setStatus(PlaylistStatus.SAVING);

		// create a PlaylistLoader to store the playlist
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		try
		{
			// save the playlist to its file
			this.playlistFile.save(this, playlistFile);

			// update the status to saved
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(playlistFile);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Only an IOException from save reaches here, because success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(playlistFile, null);
	}

	/**
	 * commit() writes synchronously, so other components that call readStatus see the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// update the status
		this.status = status;

		// update the preferences to reflect the new status
		writeStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String playlistFile)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences statusPreferences = getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_5a8499bc5d_f832038447.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPreferences != null)
		{
			SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null)
			{
				statusEditor.putString(statusKey, status.name());
				statusEditor.commit();
			}
		}
	}

	/**
	 * The status extra is read at send time, so setStatus must run before sendError.
	 */
	private void sendError(String playlistFile, String loadedPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (loadedPlaylistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, so the send helpers can rely on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			Playlist playlist = null;

			// update the status to loading
			setStatus(PlaylistStatus.LOADING);

			// extract all the extras possibly provided in the intent
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms = 24 × 60 × 60 × 1000, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (playlistFile == null || "".equals(playlistFile))
			{
				// there was an error loading the playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(playlistFile, null);
				return;
			}

			// load the downloadable playlist
			playlist = loadPlaylist(playlistFile, maxAge);

			// if loading has been cancelled...
			if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				// the loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Cancellation is checked only after loadPlaylist returns. A playlist loaded
				// during a cancel is therefore discarded, and the shared playlist stays unchanged.
				sendError(playlistFile, null);
			}
			else
			{
				if (playlist != null)
				{
					// if a playlist was loaded...
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// update the shared playlist
					setSharedPlaylist(playlist);

					broadcast.putExtra(EXTRA_FILENAME, playlistFile);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// The shared playlist is replaced before this broadcast, so receivers
					// calling getSharedPlaylist get the new one.
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// update the status to expanding
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works only on a playlist already held in sharedPlaylist. With none,
			// ERROR_EXPANDING is sent with no id.
			Playlist loadedPlaylist = getSharedPlaylist();
			String loadedPlaylistId = null;
			if (loadedPlaylist != null)
			{
				Playlist playlist = null;
				Resources resources = null;
				String[]
				titles = null,
				descriptions = null,
				files = null,
				trackTypes = null;

				loadedPlaylistId = loadedPlaylist.id;
				// All four array ids must be supplied. A missing extra leaves 0, which
				// getStringArray cannot resolve.
				int
				filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String
				playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. savePlaylist then reports ERROR_SAVING.
				boolean
				saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// expand the downloadable playlist
				if (cancelled)
				{
					// the expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, loadedPlaylist.id);
					return;
				}
				else
				{
					resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);

						// copy the details of the loaded playlist into the expander
						playlistExpander.configUrl = loadedPlaylist.configUrl;
						playlistExpander.configFile = loadedPlaylist.configFile;
						playlistExpander.remoteLocation = loadedPlaylist.remoteLocation;
						playlistExpander.localLocation = loadedPlaylist.localLocation;
						// Arrays are passed in the order files, titles, descriptions,
						// trackTypes.
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}

				// if expanding has been cancelled...
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// Cancellation wins over a finished expansion: the result is dropped and the
					// shared playlist is kept.
					playlist = null;

					// the expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, loadedPlaylistId);
				}
				// if expanding was successful...
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// update the shared playlist
						setSharedPlaylist(playlist);

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Saving runs after the EXPANDED broadcast. It then overwrites the status with
					// SAVING, followed by SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						// save the playlist
						savePlaylist(playlist, playlistFile);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, loadedPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, loadedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// update the status to saving
			setStatus(PlaylistStatus.SAVING);

			// get the playlist to save
			Playlist playlist = getSharedPlaylist();

			// get the file name to use
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

			// save the playlist
			savePlaylist(playlist, playlistFile);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker thread. The cancelled flag stays true for the rest of this instance's
	 * life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// flag that this service is cancelled so that it can be aborted later on
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.STOP;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stop the service immediately
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader that is saving is left alone, so a file write in progress is not interrupted.
	 */
	@Override
	public void onDestroy()
	{
		// force stop loading the playlist file
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.STOP;
		}
		// force stop expanding the playlist file
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
