/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a full playlist from four string-array resources, and SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static readers can report progress without a reference to the service.
 * Results go out as local broadcasts. EXPAND and SAVE work on the static currentPlaylist, so a
 * successful load, an expand or a setCurrentPlaylist call must come first. CANCEL is handled on
 * the main thread and stops whatever job is in flight.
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

/**
 * IntentService that loads playlists from file, expands them from resource arrays and saves them.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the status; readStatus and writeStatusPref must both
	 * use it.
	 */
	static final String PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager";
	static final String PREFS_PREFIX = PREFS_NAME + ".";
	static final String PREF_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_833eaa42da_34cf42bf14.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance. The loaded and expanded broadcasts and
	 * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing in this class clears it, so once it is set it applies to every
	 * later intent handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and reached from the main thread by onDestroy and CANCEL to
	 * stop it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1578956897_833eaa42da_34cf42bf14_PlaylistManager");
	}

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws on any string that
	 * is not a constant name, so only writeStatusPref should write this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is reading or writing is stopped unless the status is SAVING, and an expander
	 * that has started or is running is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null) {
				if (this.playlistStore.isReading() || this.playlistStore.isWriting())
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
		}

		if (this.playlistBuilder != null) {
			if (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning())
				this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before super queues the intent. It can therefore stop the job that is
			// running in onHandleIntent instead of waiting behind it. The queued CANCEL intent
			// matches no branch in onHandleIntent, so it does nothing there.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.STOP;
				if (this.playlistBuilder != null)
					this.playlistBuilder.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips reading altogether and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation sources turns the result into
					// CANCELLED_LOADING. Otherwise a null playlist is broadcast as not loaded,
					// carrying the status that loadPlaylist left, such as STALE or NOT_FOUND.
					if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled())
							&& (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
						if (p == null)
							broadcastPlaylistNotLoaded(filename);
						else
							broadcastPlaylistLoaded(p, filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist p = currentPlaylist;
				if (p != null) {
					final String id = p.id;
					// A missing extra yields id 0, which getStringArray cannot resolve, so all
					// four resource ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test. For example, a null filename
					// with the flag true makes saveAfterExpanding true, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// Returns before any expander is created, so a cancel that arrives earlier
					// leaves playlistBuilder unchanged.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(p.id, p.name);
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descrs = r.getStringArray(descrsResId);
							final String[] types = r.getStringArray(typesResId);
							this.playlistBuilder.author = p.author;
							this.playlistBuilder.category = p.category;
							this.playlistBuilder.description = p.description;
							this.playlistBuilder.image = p.image;
							// If getResources returned null, expanded stays null and the branch
							// below reports ERROR_EXPANDING.
							expanded = this.playlistBuilder.expand(files, titles, descrs, types).toPlaylist();
						}
					}

					// A cancel during expand wins even when expand produced a playlist, so that
					// playlist is dropped.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. currentPlaylist is
							// replaced by the expanded one in the broadcast below.
							AudioService.playlistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Keeps the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		writeStatusPref(PREF_STATUS, this.status);
	}

	/**
	 * commit() writes synchronously, so readStatus on another thread sees the new value once
	 * setStatus returns.
	 */
	private void writeStatusPref(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status as it stands when the broadcast goes out. The filename and playlist id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,	filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The age is measured from the time before reading. With maxAgeMillis of 86,400,000 and a file
	 * saved 90,000,000 ms before invoked, the age exceeds the limit, so the status becomes STALE
	 * and the method returns null. A negative age, meaning the save time lies after invoked, also
	 * counts as STALE. A maxAgeMillis of zero accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist p = null;
		try {
			final long invoked = System.currentTimeMillis();
			this.playlistStore.read(this, filename);
			// When the read is cancelled or shutting down, no status is set here, so it stays
			// LOADING and the method returns null.
			if (!this.playlistStore.isCancelled() && !(this.playlistStore.isShuttingDown())) {
				final long ageMillis = invoked - this.playlistStore.savedAtMillis;
				if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = this.playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the loaded broadcast is sent.
					AudioService.playlistLoaded(p);
				}
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Replaces playlistStore with a writer. Because the status is SAVING, onDestroy leaves this
	 * writer running. Only IOException is caught, and a successful write returns before the error
	 * path.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(p);
			try {
				this.playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the status left by loadPlaylist, for example STALE, NOT_FOUND, ERROR_LOADING or
	 * LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,	filename);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist sees the
	 * new playlist. Unlike the error and not-loaded broadcasts, this one carries no status extra.
	 */
	private void broadcastPlaylistLoaded(final Playlist p, String filename) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_FILENAME,	filename);

			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Like the loaded broadcast, this replaces currentPlaylist before receivers are notified.
	 */
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			this.broadcaster.sendBroadcast(intent);

		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,	filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service. If the max-age extra were left out,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, AudioplayerPlaylistManager.class);
		i.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		// zero disables the age check
		i.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
}
