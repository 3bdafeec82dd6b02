/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one LOAD, EXPAND or SAVE
 * intent at a time, while CANCEL is handled on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static helpers can read it through any ContextWrapper without a running instance. Outcomes
 * go out as local broadcasts, and a successful load or expand also replaces the static
 * currentPlaylist that callers reach through getCurrentPlaylist and setCurrentPlaylist. EXPAND and
 * SAVE work on currentPlaylist, so it must be set by a prior load or by setCurrentPlaylist first.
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

public class Audioplayer_1578956896_6b6c3b4e2e_8ed64ab362_PlaylistManager extends IntentService {
	/**
	 * 86,400,000 ms. It applies only when a LOAD intent has no max-age extra; createLoadIntent
	 * puts 0, which skips the age check entirely.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 1000 * 60 * 60 * 24; // 24 hours

	/**
	 * Also used as the SharedPreferences file name, so the stored status outlives each service
	 * instance.
	 */
	private static final String PACKAGE_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_6b6c3b4e2e_8ed64ab362.PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String SHARED_PREFS_NAME = PACKAGE_NAME;

	static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives the service; written by the loaded and expanded broadcasts and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on each load and save; the main thread may mark it CANCELLED while the worker uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last setStatus call; the error and not-loaded broadcasts put its name in their
	 * extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null when the loader is cancelled or empty, when the playlist is stale, or on an
	 * IOException. The empty case sets ERROR_LOADING; the cancelled one keeps LOADING for the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before open so the age is measured from when this load started.
			final long queryTime = System.currentTimeMillis();
			loader.open(this, filename);

			// Nothing to load if the loader was cancelled or has no playlist
			if (loader.isCancelled() || loader.isEmpty()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// If a maximum load age has been specified, check if the playlist is too old
			if (maxLoadAgeMillis > 0) {
				// Example: queryTime 5,000,000 and timestamp 1,000,000 give age 4,000,000, which
				// passes a 86,400,000 limit but is STALE under a 3,000,000 limit; a negative age,
				// from a timestamp ahead of the clock, is also STALE.
				final long age = queryTime - loader.timestamp;
				if (age < 0 || age > maxLoadAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = loader.load(this); // Load playlist
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before broadcastPlaylistLoaded assigns currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (IOException e) {
			PlaylistStatus newStatus;
			// A missing file maps to NOT_FOUND with no stack trace; any other IOException maps to
			// ERROR_LOADING.
			if (e instanceof FileNotFoundException) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} else {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(newStatus);
		}

		return playlist;
	}

	public Audioplayer_1578956896_6b6c3b4e2e_8ed64ab362_PlaylistManager() {
		super("Audioplayer_1578956896_6b6c3b4e2e_8ed64ab362_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1578956896_6b6c3b4e2e_8ed64ab362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: load the playlist however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isLoading() || loader.isSaving())) {
		        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    }
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
		    expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // Load playlist
				// Stored before the filename check, so isLoadingOrExpanding reports true even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the 24-hour limit, not "no limit".
				final long maxLoadAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxLoadAgeMillis);

					// Cancellation is judged after loadPlaylist returns, so a cancelled load sends
					// an error broadcast with CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // Expand playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;

					// Each ID defaults to 0 when the extra is missing, and each must name a
					// string-array resource for getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistAfterExpandingFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set and a filename other than the empty
					// string; savePlaylist checks null and empty again.
					final boolean saveAfterExpanding = !"".equals(savePlaylistAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Returns before any expander is built, so the check below sees only an
					// expander from an earlier run.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Copy previous playlist settings to new one
							expander.position = currentPlaylist.position;
							expander.repeat = currentPlaylist.repeat;
							expander.shuffle = currentPlaylist.shuffle;
							expander.options = currentPlaylist.options;

                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
						}
					}

					// The main thread may have cancelled the expander during build; that outcome
					// wins over the built result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Called before broadcastPlaylistExpanded replaces currentPlaylist, and
							// it receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);

							// Saving runs after the broadcast, so currentPlaylist already holds
							// the expanded playlist.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, savePlaylistAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // Save playlist
				// Saves whatever currentPlaylist holds when the intent is handled; a null playlist
				// or an empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * A new loader wraps the playlist and writes it; a null playlist, a null or empty filename, or
	 * an IOException each end with ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savedPlaylist = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again because the EXPAND path calls this directly; onDestroy relies on SAVING to
			// avoid cancelling the loader mid-save.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			try {
			    loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                savedPlaylist = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!savedPlaylist) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance's broadcasts; the preference serves the static readers.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREF_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefEditor.commit();
			}
		}
	}

	/**
	 * These helpers read the stored preference, not the field, so they work from any component and
	 * reflect the last status written by any instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist changes only here on the load path, after loadPlaylist has already
			// notified AudioService.
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name tells receivers the reason, such as CANCELLED_EXPANDING or ERROR_SAVING;
		// filename and playlist ID are added only when non-null, so receivers must allow for
		// either being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
