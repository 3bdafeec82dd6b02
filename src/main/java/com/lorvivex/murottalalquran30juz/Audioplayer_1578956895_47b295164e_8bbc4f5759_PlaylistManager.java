/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and in private shared preferences, so the static query helpers can answer from any component. A
 * successful load or expansion is stored in the static loadedPlaylist, and later expand and save
 * requests work on it, so they need a prior load or a setLoadedPlaylist call. Cancel requests do
 * not wait in the worker queue: onStartCommand sets flags and stops the active loader or expander
 * while the worker is still busy.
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

public class Audioplayer_1578956895_47b295164e_8bbc4f5759_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.action.SAVE";

	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered inside
	 * this app's process get them.
	 */
	public static final String PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYER_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. A LOAD intent gets this value only when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	public static final String STATUS = "STATUS";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance and is shared with the static getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can stop work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status. broadcastError and the NOT_LOADED broadcast read it, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1578956895_47b295164e_8bbc4f5759_PlaylistManager() {
		super(Audioplayer_1578956895_47b295164e_8bbc4f5759_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that makes this service load the playlist stored
	 * in the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1578956895_47b295164e_8bbc4f5759_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file reads cleanly and passes the age check. Status ends as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged after a cancelled read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			// The time is taken before the read, so time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
				// Example: a max age of 86,400,000 and a timestamp one hour old give age
				// 3,600,000, which is FRESH. A timestamp later than now gives a negative age,
				// which is STALE.
				long age = now - playlistFile.timestamp;
	    		if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
	    			result = playlistFile.toPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistFile.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns the status persisted by setStatus. It returns UNKNOWN when nothing is stored yet or
	 * preferences are unavailable.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = cw.getSharedPreferences(
				"com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager", MODE_PRIVATE);
    	if ((settings != null) && settings.contains(STATUS)) {
        	result = PlaylistStatus.valueOf(
        			settings.getString(STATUS, 
        					PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
	}

	/**
	 * Same string as the preferences file name used by getStatus and putStatus, followed by a dot.
	 */
	public static String getPrefix() {
		return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager.";
	}

	/**
	 * Lets other code provide the playlist that a later EXPAND or SAVE request uses, without
	 * running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error status and error broadcast below, which are
				// reached only when a check or the write fails.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both copies: the field feeds broadcasts, and the preferences feed the static is…
	 * helpers.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(STATUS, playlistStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made just after this one sees the new
	 * value.
	 */
	private void putStatus(String key,
			PlaylistStatus playlistStatus) {
		SharedPreferences settings = getSharedPreferences(
				"com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_47b295164e_8bbc4f5759.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell the error kinds apart. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String navigationPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (navigationPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, navigationPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without access
	 * to the running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, since every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the write can finish. Reads and other writes
		// are stopped.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isReading()
					|| playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
		}
		if ((expander != null) && (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 *
	 * @param intent
	 *            The value passed to {@link #startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The framework may deliver a null intent when it restarts the service. Such a request is
		// ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before any checks, so isLoadingOrExpanding is true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
	        	final Playlist loadedPlaylist = 
	        			loadPlaylist(filename, maxAgeMillisecs);
	    		// The result is broadcast only if nothing cancelled the request: not the service
	    		// flag, not the loader, and not a leftover expander.
	    		if (!cancelled &&
	        			((playlistFile == null) || !playlistFile.isCancelled()) &&
	        			((expander == null) || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The class name is needed because the local variable of the same name
						// hides the static field.
						Audioplayer_1578956895_47b295164e_8bbc4f5759_PlaylistManager.loadedPlaylist = loadedPlaylist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, 
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
	    		} else {
	    			// Even a playlist that was read successfully is dropped when a cancel arrived.
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
        	// Takes one snapshot of the static field, so a concurrent setLoadedPlaylist cannot
        	// change the playlist partway through expansion.
        	final Playlist thePlaylist = loadedPlaylist;
        	String playlistId = null;
			if (thePlaylist != null) {
				playlistId = thePlaylist.id;
			for (;;) {
				Playlist expandedPlaylist = null;
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, thePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Assigned to the field before the slow build, so a cancel from
						// onStartCommand can reach it.
						expander = new Playlist.PlaylistExpander(
							thePlaylist.id, thePlaylist.title); 
						String[] files = resources.getStringArray(filesRes);
						String[] titles = resources.getStringArray(titlesRes);
						String[] descriptions = resources.getStringArray(
								descriptionsRes);
						String[] trackTypes = resources.getStringArray(
								trackTypesRes);
						// The expanded playlist keeps the loaded playlist's metadata. Only the
						// tracks come from the resource arrays.
						expander.description = thePlaylist.description;
						expander.imageUrl = thePlaylist.imageUrl;
						expander.author = thePlaylist.author;
						expander.date = thePlaylist.date;
						expandedPlaylist = expander
							.addTracks(files, titles, 
								descriptions, trackTypes)
							.build();
					}
				}
				// A cancel can land while build() is running. It takes precedence over any result
				// the build produced.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					final Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist, so a later SAVE writes the expanded version.
					loadedPlaylist = expandedPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A SAVE request writes whatever playlist was last loaded or expanded. If there is
			// none, it ends in ERROR_SAVING.
			final Playlist playlist = loadedPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives. The worker handles intents
		// in order, so a cancel queued there would wait behind the work it is meant to stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
