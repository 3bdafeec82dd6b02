/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves it. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress without a service
 * instance. Results go out as local broadcasts whose actions start with the prefix returned by
 * getActionPrefix. The static currentPlaylist links the actions: a load or expand sets it, and
 * later expand and save intents read it, so they need a playlist set earlier by a load, an expand
 * or setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main thread, where it
 * stops the running loader or expander.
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

public class Audioplayer_1578956897_56b8c64701_0e6cfaea42_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

	// the last loaded or expanded playlist
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and stop or
	 * cancel the loader and expander while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; it is checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1578956897_56b8c64701_0e6cfaea42_PlaylistManager() {
		super("Audioplayer_1578956897_56b8c64701_0e6cfaea42_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so an existing file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1578956897_56b8c64701_0e6cfaea42_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the load was stopped or cancelled, or the file is
	 * stale, missing or unreadable. Each null path except stop or cancel records a status, which
	 * the caller then sends in its not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status;

		loader = new Playlist.PlaylistLoader();

		try {
			// get current time:
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			// if loading has been cancelled or stopped just bail out:
			if (loader.isCancelled() || loader.isStopped()) {
				return playlist;
			}
			// Example: with maxAgeMillisecs 86400000 and a file last modified 90000000 ms before
			// timeNow, fileAge is 90000000, which is over the limit, so STALE is set and null is
			// returned.
			long fileAge = timeNow - loader.lastModified;

			// a file older than the max age (or dated in the future) is reported as stale
			// and not turned into a playlist:
			if ((maxAgeMillisecs > 0) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Only a file that passed the age check gets this far; the cache is then initialised
			// from the same playlist.
			playlist = loader.buildPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// initialise the cache:
			AudioService.initialiseCache(playlist);
		}
		catch (FileNotFoundException fnfe) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns the status last stored by putStatus, or UNKNOWN when none is stored; the stored name
	 * must match a PlaylistStatus constant, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
	 * falls through to the same error path. Only a successful save returns early, with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one that wraps this playlist; because status is
			// SAVING, onDestroy will not stop it.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(Audioplayer_1578956897_56b8c64701_0e6cfaea42_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; broadcastError reads the field, so
	 * setStatus has to run before it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, statusValue.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * A null filename or playlistId is left out of the intent, so receivers have to treat both
	 * extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not stopped while status is SAVING; otherwise a starting or running loader
		// is told to stop.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarting() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
		}
		if ((expander != null) && (expander.isStarting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				// LOADING is stored first, so readStatus shows progress even if the filename check
				// below fails.
				setStatus(PlaylistStatus.LOADING);

				// get filename and load from file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename ends in ERROR_LOADING and an error broadcast, and
				// the loader is never created.
				if ((filename == null) || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// if cancelled then don't carry on further:
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.broadcast.PLAYLIST_LOADED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the loaded playlist for later:
						currentPlaylist = playlist;
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(sendIntent);
					}
				}
				else {
					// The status sent here comes from loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING), or is still LOADING if the loader was only stopped.
					Intent sendIntent = new Intent();
					sendIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(sendIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// expands the playlist previously loaded by this service, so no filename
				// is needed to expand, just the resource ids of titles/descriptions:
				playlist = currentPlaylist;

				// Expanding needs a current playlist; without one, ERROR_EXPANDING is reported and
				// nothing else runs.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept because playlist may be set to null below, and the error
				// broadcasts still need it.
				String id = playlist.id;

				// read playlist info from embedded resources:
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// save the expanded playlist afterwards if requested:
				String updatedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; otherwise the save flag decides, and it
				// defaults to false.
				boolean shouldSave = (!"".equals(updatedFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);

				if (cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title, and the
						// four array resources supply the track data, so the caller has to pass
						// all four resource ids.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						// carry the current playlist's settings over to the expanded one:
						expander.currentIndex = playlist.currentIndex;
						expander.shuffle = playlist.shuffle;
						expander.repeat = playlist.repeat;
						expander.position = playlist.position;
						// Index, shuffle, repeat and position are copied from the current
						// playlist, so the expanded playlist keeps those settings.
						playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
					}
					else {
						playlist = null;
					}
				}

				// if cancelled or can't continue further:
				if (((expander != null) && (expander.isCancelled()))) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, id);
				}
				else if (playlist != null) {
					// EXPANDED is stored before the cache update and the broadcast; if a save
					// follows, the status then moves to SAVING and ends as SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// update the cache:
					AudioService.updateCache(playlist);

					if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_56b8c64701_0e6cfaea42.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the expanded playlist for later:
						currentPlaylist = playlist;
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(sendIntent);
					}

					// auto-save:
					if (shouldSave) {
						savePlaylist(playlist, updatedFilename);
					}
				}
				else {
					// expanding failed, the current playlist stays un-expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well, because savePlaylist sets it again only when its
				// inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// The flag is volatile, so the worker thread sees it at its next check.
			cancelled = true;
			// note: we do this here otherwise, if we wait until onHandleIntent is called
			// we have to wait until current operation is finished (eg loading or expanding):
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stop now rather than waiting for onHandleIntent() to finish the current work
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
}
