package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivex.murottalalquran30juz.Playlist.PlaylistExpander;
import com.lorvivex.murottalalquran30juz.Playlist.PlaylistLoader;
import com.lorvivex.murottalalquran30juz.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * CANCEL is the exception and is acted on at once in onStartCommand. Each step's status goes to a
 * field and to shared preferences, so other components can read it through the static helpers.
 * Results go out as local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {
	// Constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //24 Hours

	private static final String ACTION_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_68dd98933a_d75372d7fa.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREF_FILENAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_68dd98933a_d75372d7fa.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_68dd98933a_d75372d7fa.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Private variables
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE work on whatever was
	 * loaded or set last.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1578956896_68dd98933a_d75372d7fa_PlaylistManager");
	}

	/*
	 * Creates an Intent for calling the {@link AudioplayerPlaylistManager} class and passes to it parameters
	 * indicating it should load the specified playlist.
	 * 
	 * @param context 			The context for the created Intent.
	 * @param playlistFileName 	The name of the file that contains the playlist to load.
	 * 
	 * @return 					The <code>Intent</code> that was created.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
		// accepts the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the play list from the specified file.
	 * 
	 * @param playlistFileName The file name to load the playlist from.
	 * @param maxAgeMillisecs Settings to determine whether the playlist is too old to be used.
	 * 
	 * @return The loaded <code>Playlist</code>.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		try {
			// Taken before loading, so diff is the file's age at the moment of the request.
			long time = System.currentTimeMillis();

			loader.load(this, playlistFileName);
			// If the loader failed without an exception, ERROR_LOADING is set here. A
			// cancelled load is left to the caller. Either way null is returned.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long diff = time - loader.timestamp;

				// A future timestamp (diff < 0) counts as stale too. Example: maxAge
				// 86,400,000 and a file written 25 hours ago give diff 90,000,000, so the
				// status is STALE and null is returned.
				if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status and no stack trace. The caller then
			// broadcasts NOT_LOADED carrying NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gets the current status of playlist process.
	 * 
	 * @param contextWrapper the wrapper to get the preferences from.
	 * 
	 * @return The current playlist process status, or PlaylistStatus.UNKNOWN if the status could not be determined.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

		// The contains check makes an absent key give UNKNOWN. A stored string that is no longer a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 * 
	 * @param playlist the playlist to save.
	 * @param playlistFileName the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist or an empty or null file name gives ERROR_SAVING without touching any
		// file.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			// Set before the write so that onDestroy leaves this loader running until the save
			// ends.
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * Sets the current playlist process status to the specified new status 
	 * 
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference are always updated together.
		status = newStatus;

		saveStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Broadcasts that the PlaylistManager has finished saving a playlist to the specified playlistFileName.
	 * 
	 * @param playlistFileName the file that the playlist was saved to.
	 */
	private void broadcastSaved(String playlistFileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, playlistFileName);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Saves the specified status to the preferences.
	 * 
	 * @param name The name of the preference.
	 * @param status The value of the preference.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred in the current playlist process, along with the current status.
	 * 
	 * @param playlistFileName the file of the playlist, or <code>null</code> if not known.
	 * @param playlistId the id of the playlist, or <code>null</code> if not known.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the error so receivers can tell which step failed.
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFileName != null)
			localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param contextWrapper 
	 * @return <code>true</code> if a playlist is being expanded by the PlaylistManager; <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper 
	 * @return <code>true</code> if a playlist is being loaded or expanded by the PlaylistManager; <code>false</code> otherwise.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper 
	 * @return <code>true</code> if a playlist is being saved or expanded by the PlaylistManager; <code>false</code> otherwise.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is told to stop.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.STOP;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Services each of the PlaylistManager intents.
	 * 
	 * @param intent the intent that was received.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (playlistFileName != null && !"".equals(playlistFileName))
					loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);

					return;
				}

				// Checked after loadPlaylist, so a cancel that arrives during the load discards
				// even a successful result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);

					return;
				}

				if (loadedPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = loadedPlaylist;
					localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					broadcaster.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from this: STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, playlistFileName);

					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static currentPlaylist. If there is none,
				// ERROR_EXPANDING is broadcast with neither a file name nor an id.
				Playlist targetPlaylist = currentPlaylist;
				String targetPlaylistId;

				if (targetPlaylist != null)
					targetPlaylistId = targetPlaylist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// A missing extra gives id 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check. savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(outputPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// A cancelled expansion is reported here and ends the handling
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylist.id);

					return;
				} else {
					Resources res = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					if (targetPlaylist != null)
						res = getResources();

					if (res != null) {
						expander = new PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
						files = res.getStringArray(filesResourceId);
						titles = res.getStringArray(titlesResourceId);
						descriptions = res.getStringArray(descriptionsResourceId);
						trackTypes = res.getStringArray(trackTypesResourceId);
						// Playlist-level fields are copied over so the built playlist keeps
						// them. The tracks come from the four arrays.
						expander.creator = targetPlaylist.creator;
						expander.info = targetPlaylist.info;
						expander.annotation = targetPlaylist.annotation;
						expander.image = targetPlaylist.image;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);

					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. currentPlaylist
					// is replaced with the expanded one just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcaster.sendBroadcast(localIntent);

					// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, outputPlaylistFileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist targetPlaylist = currentPlaylist;
				String outputPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(targetPlaylist, outputPlaylistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel request at once and queues every intent for onHandleIntent.
	 * 
	 * @param intent the intent that was received.
	 * @param flags a combination of additional flags about the intent.
	 * @param startId an ID for the request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread when the intent is delivered, so it can stop work already
			// running in onHandleIntent instead of waiting in the queue behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = LoaderState.STOP;

				if (expander != null)
					expander.cancel();

				// The CANCEL intent is still passed to super below and reaches onHandleIntent,
				// which ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
