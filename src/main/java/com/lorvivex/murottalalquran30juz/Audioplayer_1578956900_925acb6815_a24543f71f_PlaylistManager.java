/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps the last status both in a field and in a private preferences file, and reports each
 * outcome as an in-process local broadcast. A load reads a saved playlist if it is new enough and
 * stores it in the static currentPlaylist. Expand and save then work on that shared playlist, so
 * either one run before any load or setCurrentPlaylist call reports an error status. Cancel
 * requests are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after loading or expanding, while other components poll the stored status through
 * getStatus and the is* helpers.
 */
package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.action.CANCEL";

	/**
	 * Name of the private preferences file where setStatus writes the status under
	 * PREF_KEY_STATUS, so getStatus can read it back without a running service.
	 */
	public static final String PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_925acb6815_a24543f71f.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS holds a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Set in onCreate, which runs before any onHandleIntent, so every broadcast below has it.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and stop these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirror of the stored status; broadcasts copy its name into EXTRA_STATUS and onDestroy checks
	 * it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker in the LOAD and EXPAND
	 * branches.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager() {
		// The name given to the superclass names its worker thread.
		super("Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old it is; a LOAD intent
	 * without this extra gets 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was read. Stale, missing or unreadable files give null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, and a cancel gives null with the caller's
	 * LOADING left in place. The new loader is kept in the field so a cancel or onDestroy can stop
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// Taken before open so the time spent opening is not counted in the age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// Cancelled while opening: nothing is read and null is returned, and the caller then
			// sees the cancel flags and reports it.
			if (playlistLoader.isCancelled() || playlistLoader.isCancelling()) {
			} else {
				long playlistAge = now - playlistLoader.savedAtMillis;
				// && binds tighter than ||, so a max age of 0 or less skips the check. With maxAge
				// 86400000, a save 3600000 ms ago gives age 3600000, which is in range and gets
				// read, while a save 90000000 ms ago is STALE. A negative age, from a save time
				// after now, is also STALE when a limit is set.
				if (maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before onHandleIntent broadcasts the load.
					AudioService.playlistLoaded(playlist);
				} else { // stale playlist
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Lets a caller provide the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty name is reported as ERROR_SAVING without touching files;
	 * the error broadcast leaves out a null filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets a CANCEL stop this save, while onDestroy leaves it
			// running as long as status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every transition updates both copies, so the field used in broadcasts and the stored value
	 * read by getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the status field, so each caller sets the failure status first, as
	 * every call site in this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and also in isSaving below, so during an expand both helpers return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every result is sent through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called once the queue is drained or after stopSelf; work still in progress is only flagged
	 * to stop, not waited for, before super.onDestroy runs.
	 */
	@Override
	public void onDestroy() {
		// If we're not already saving, stop the playlist loader if running
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPaused()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.STOP;

		// If the playlist expander is running, cancel it
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPaused()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so
	 * LOAD, EXPAND and SAVE never overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (one day) when the intent has no max age;
				// createLoadIntent always passes 0.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					// loadPlaylist may already have set FRESH and told AudioService before a
					// cancel is noticed below; in that case the status is overwritten with
					// CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If cancelled or being cancelled, do nothing
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The NOT_LOADED broadcast carries the status loadPlaylist set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist get the playlist just loaded.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once into pl, and its id is what the error
				// broadcasts below report.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = pl.id;
				Playlist expandedPlaylist = null;
				// All four IDs must name string array resources; a missing extra gives 0, which is
				// not a valid resource ID.
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename. A null filename still passes the
				// empty-string test, so savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If cancelled, do nothing
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the id and title, then the artist, artwork, album and
						// genre of the current playlist, so the expanded playlist keeps that
						// metadata.
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.artist = pl.artist;
						playlistExpander.artwork = pl.artwork;
						playlistExpander.album = pl.album;
						playlistExpander.genre = pl.genre;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}

				// If the expander was cancelled, report it
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Order after success: status, audio service, shared playlist, broadcast, then
					// an optional save that moves the status on to SAVING and then to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Notify audio service
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE uses whatever playlist is current when the request is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (Audioplayer_1578956900_925acb6815_a24543f71f_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives and before it is queued, which is why a
	 * CANCEL can reach a LOAD or EXPAND already running on the worker. The CANCEL intent is still
	 * passed to super and queued, where onHandleIntent ignores it. stopSelf then leads to
	 * onDestroy, which repeats the stop and cancel checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
