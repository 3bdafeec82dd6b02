/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is... helpers without a service instance. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests work
 * from, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on at once in
 * onStartCommand on the main thread, where it stops the running loader or expander and stops the
 * service.
 */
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

public class PlaylistManager extends IntentService
{
	private static final String PREFS_NAME;
	public static final String ACTION_LOAD;
	public static final String ACTION_SAVE;
	public static final String ACTION_CANCEL;
	public static final String ACTION_EXPAND;
	public static final String BROADCAST_PREFIX;
	public static final String BROADCAST_PLAYLIST_LOADED;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED;
	public static final String BROADCAST_PLAYLIST_SAVED;
	public static final String BROADCAST_PLAYLIST_EXPANDED;
	public static final String BROADCAST_ERROR;
	public static final String EXTRA_FILENAME;
	public static final String EXTRA_FILES_RES_ID;
	public static final String EXTRA_TITLES_RES_ID;
	public static final String EXTRA_DESCRIPTIONS_RES_ID;
	public static final String EXTRA_TRACK_TYPES_RES_ID;
	public static final String EXTRA_MAX_AGE_MILLISECS;
	public static final String EXTRA_STATUS;
	public static final String EXTRA_PLAYLIST_ID;
	public static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String KEY_STATUS;
	/**
	 * Shared by all service instances and read by other classes through the static accessors; set
	 * only after a successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read or
	 * changed on the main thread in onStartCommand and onDestroy. status is UNKNOWN only in memory
	 * until setStatus first runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate, so it exists before any intent reaches onHandleIntent; its broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1578956899_fa7bc2cc6c_5464ff6bf2_PlaylistManager");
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
		// While saving, loader holds the playlist being written (see savePlaylist), so it is left
		// running; only a load is stopped here, while the expander is stopped in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handle intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, 24 hours, when the extra is missing; createLoadIntent
				// always sends 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// When the loader stops without failing, loadPlaylist returns null and leaves
					// status at LOADING, so the stop flags are tested before the null result;
					// otherwise a cancel would be reported as a failed load.
					if (cancelled ||
							(loader != null && loader.isStopped()) ||
							(expander != null && expander.isStopped()))
					{
						// Cancelled while loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Loaded successfully
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Unable to load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status gives the reason for the failure: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into srcPl, so later changes to the static do not affect this request.
				final Playlist srcPl = currentPlaylist;
				if (srcPl == null)
				{
					// Nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = srcPl.id;
				// A missing resource id reads as 0; the four arrays come from the app's resources,
				// not from the source playlist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String dstPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this test
				// and is then turned away by savePlaylist with an ERROR_SAVING broadcast.
				final boolean savePlaylist = !"".equals(dstPlaylistFilename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				// A CANCEL that arrived while earlier intents were queued ends this request before
				// any work is done.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPl.id);
					return;
				}
				else
				{
					Resources res = getResources();

					if (res != null)
					{
						// Assigned to the field before expanding so a CANCEL in onStartCommand can
						// stop it part way through.
						expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.title);

						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						// The source's id, title, description, thumbnail, author and last-updated
						// time carry over to the expanded playlist.
						expander.description = srcPl.description;
						expander.thumbnail = srcPl.thumbnail;
						expander.author = srcPl.author;
						expander.lastUpdated = srcPl.lastUpdated;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}

				// Tested before the result, so a stopped expansion is reported as cancelled even
				// if it returned a playlist.
				if ((expander != null) && expander.isStopped())
				{
					// Cancel signalled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPl.id);
				}
				else if (playlist != null)
				{
					// Playlist expanded successfully
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast, so receivers hear of the expansion before
					// the save result.
					if (savePlaylist)
					{
						savePlaylist(playlist, dstPlaylistFilename);
					}
				}
				else
				{
					// Unable to expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With a null currentPlaylist or a missing filename, savePlaylist broadcasts
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId)
	{
		// IntentService handles intents one at a time, so a CANCEL sent to onHandleIntent would
		// wait behind the work it means to stop; the flags are set here on the main thread
		// instead, and super still queues the intent, which onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
			if (expander != null)
			{
				expander.stop();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String fileName, final long maxPlaylistAgeMilliseconds)
	{
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		try
		{
			// Taken before open so the time spent opening the file does not count toward its age.
			final long now = System.currentTimeMillis();
			loader.open(this, fileName);
			if (!loader.isStopped() && !loader.isFailed())
			{
				final long age = now - loader.timestamp;
				// A max age of 0 or less accepts any age. With 86400000, a timestamp two hours old
				// gives age 7200000 and is FRESH, while one 25 hours old gives 90000000 and is
				// STALE; a timestamp after now gives a negative age and is also STALE.
				if (maxPlaylistAgeMilliseconds <= 0 || (age >= 0 && age <= maxPlaylistAgeMilliseconds))
				{
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(pl);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean saved = false;

		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename))
		{
			// Set here as well because the EXPAND path calls this without setting SAVING;
			// onDestroy relies on it to leave this loader running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so loader now refers to the save rather than any earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			try
			{
				loader.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// An IOException from write leaves saved false, so it also ends in ERROR_SAVING.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus in other components matches what
	 * the service last did.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from this status name, so callers must set status before
		// calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(final String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the new status is stored before the request
				// moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status rather than the live field, so any component can call it without a
	 * service instance; returns UNKNOWN if nothing was ever written. A stored name with no
	 * matching constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;

		SharedPreferences sp = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null && sp.contains(KEY_STATUS))
		{
			status = PlaylistStatus
					.valueOf(sp.getString(KEY_STATUS,
							defaultStatus.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistManager.readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistManager.readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		// Base for every action and broadcast name below; the extras use a shorter prefix of their
		// own.
		return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_fa7bc2cc6c_5464ff6bf2.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static
	{
		// Action names are the prefix plus action.X, and broadcast names the prefix plus
		// broadcast.X, so BROADCAST_ERROR ends in broadcast.ERROR.
		PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_fa7bc2cc6c_5464ff6bf2.PlaylistManager";
		ACTION_LOAD = getActionPrefix() + "action.LOAD";
		ACTION_SAVE = getActionPrefix() + "action.SAVE";
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

		EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
		EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
		EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
		EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
		EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		KEY_STATUS = "STATUS";

		currentPlaylist = null;
	}
}
