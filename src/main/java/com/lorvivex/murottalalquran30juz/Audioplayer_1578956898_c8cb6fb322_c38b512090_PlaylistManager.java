/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents (createLoadIntent for
 * loads) and check progress through the static readStatus helpers, which read the status that
 * setStatus writes to private shared preferences, so other components can check it without binding
 * to the service. A successful load or expansion replaces the static current playlist, and
 * ACTION_SAVE writes that playlist out. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it stops the running loader or expander through the volatile fields that the
 * worker thread sets.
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

public class Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix, and getActionPrefix hands it out so
	 * receivers can match the whole family.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_BASE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_c8cb6fb322_c38b512090.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_BASE + "action.CANCEL";
	private static final String PLAYLIST_MANAGER_BROADCAST_BASE = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR";
	private static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the private preferences file that holds the persisted status under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_KEY_PLAYLIST_MANAGER = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_c8cb6fb322_c38b512090.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * getter and setter; broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it on
     * success.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; broadcastError and broadcastPlaylistNotLoaded
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_BASE;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the last persisted status, which may be left over from an earlier run; UNKNOWN is
	 * returned when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * EXPANDING counts as loading here, and isSaving also counts it, because an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager() {
		super("Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// stop a pending read or write unless a save is in progress
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
    	}
    	if (expander != null && (expander.isStarted() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Audioplayer_1578956898_c8cb6fb322_c38b512090_PlaylistManager playlistManager = this;
			if (ACTION_LOAD.equals(action)) {
				// Status is published before the read starts, so isLoading reports true for the
				// whole read.
				playlistManager.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get a one-day limit (86400000 ms); createLoadIntent
				// always passes 0, which disables the check.
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					playlistManager.setStatus(PlaylistStatus.ERROR_LOADING);
					playlistManager.broadcastError(filename, null);
				} else {
					newPlaylist = playlistManager.loadPlaylist(filename, age);
					// Cancellation is checked before the result, so a load that was cancelled
					// reports CANCELLED_LOADING even if a playlist came back.
					if (playlistManager.cancelled || playlistManager.loader != null && playlistManager.loader.isCancelled() || playlistManager.expander != null && playlistManager.expander.isCancelled()) {
						playlistManager.setStatus(PlaylistStatus.CANCELLED_LOADING);
						playlistManager.broadcastError(filename, null);
					} else if (newPlaylist != null) {
						playlistManager.broadcastPlaylistLoaded(newPlaylist, filename);
					} else {
						playlistManager.broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				playlistManager.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the in-memory current playlist, so with none loaded the
				// request fails at once with ERROR_EXPANDING and no ids.
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameExpanded = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off, but a missing one does not; for
					// example, a null name with the flag set gives true here, and savePlaylist
					// then ends with ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filenameExpanded) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that arrived before this point skips building and returns without
					// touching the current playlist.
					if (playlistManager.cancelled) {
						playlistManager.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistManager.broadcastError(null, current.id);
						return;
					} else {
						final Resources resources = playlistManager.getResources();
						if (resources != null) {
							// The expander is stored in the field so that a cancel or onDestroy on
							// the main thread can stop it while addTracks runs.
							playlistManager.expander = new Playlist.PlaylistExpander(current.id, current.name);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The playback settings and cover image are carried over so the
							// expanded playlist keeps the current playlist's behaviour.
							playlistManager.expander.autoPlay = current.autoPlay;
							playlistManager.expander.shuffleMode = current.shuffleMode;
							playlistManager.expander.repeatMode = current.repeatMode;
							playlistManager.expander.coverImage = current.coverImage;
							newPlaylist = playlistManager.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					if (playlistManager.expander != null && playlistManager.expander.isCancelled()) {
						playlistManager.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistManager.broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						playlistManager.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast; broadcastPlaylistExpanded
						// also makes the new playlist current.
						AudioService.onPlaylistExpanded(newPlaylist);
						playlistManager.broadcastPlaylistExpanded(newPlaylist);
						// The save runs after the EXPANDED broadcast, so a failed save sends a
						// separate error with ERROR_SAVING.
						if (saveAfterExpansion) {
							playlistManager.savePlaylist(newPlaylist, filenameExpanded);
						}
					} else {
						playlistManager.setStatus(PlaylistStatus.ERROR_EXPANDING);
						playlistManager.broadcastError(null, playlistId);
					}
				} else {
					playlistManager.setStatus(PlaylistStatus.ERROR_EXPANDING);
					playlistManager.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				playlistManager.setStatus(PlaylistStatus.SAVING);
				playlistManager.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker thread; the cancel intent is still queued afterwards and ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
            }
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and goes straight to
	 * ERROR_SAVING with an error broadcast; a write IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so onDestroy can see it is writing; because status
			// is SAVING, onDestroy does not stop it.
			loader = new Playlist.PlaylistLoader(playlist);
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
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read leaves the status at LOADING, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the read, so time spent reading does not add to the
            // computed age.
            long start = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = start - loader.timestamp;
                // Example: with maxAge 86400000, start 90000000 and timestamp 1000, age is
                // 89999000 and the playlist is STALE; a timestamp later than start gives a
                // negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about fresh playlists; the caller then sends the
                    // loaded broadcast and makes the playlist current.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

	/**
	 * Writes both the field and the preferences so in-service broadcasts and outside readers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow either
	 * extra to be missing.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast goes out, so a receiver calling
			// getCurrentPlaylist sees the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, which is acceptable here because setStatus runs on the worker
	 * thread, except during the cancel path.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
