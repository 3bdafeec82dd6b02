/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reports each outcome as a local broadcast, and records progress as a status kept both in a field
 * and in private shared preferences. A load reads a named file through a PlaylistLoader, may
 * reject it as stale, and keeps the result in a static current playlist. An expand rebuilds that
 * current playlist with tracks from four string-array resources and can then save it, while a save
 * writes the current playlist to a file. Cancel intents are handled as they arrive, so they can
 * stop a loader or expander that is still running. Static helpers let other components read the
 * stored status without binding to the service.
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

public class Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = 
		"com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREF_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These are written on the worker thread that runs onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, so they are volatile. Nothing resets cancelled, so once set
	 * it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is shared by every instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. Load and expand replace it and expand and save read it, so an expand or
	 * save before any load or setCurrentPlaylist finds null and reports an error.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59_PlaylistManager() {
		super("Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel can act while earlier work is still running. It marks the
	 * service cancelled, tells the loader to stop, cancels the expander and stops the service. The
	 * intent still goes to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956896_cc6bb4c5a2_c8d2b8cf59_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero turns off the staleness check in loadPlaylist, so this intent accepts
		// a file of any age. A load intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; the
	 * status says which. A failure sets ERROR_LOADING; after a cancel no status is set here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			Playlist.PlaylistLoader loader = this.loader;
			// The time is taken before loading, so the age is measured from when the request
			// began.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - this.loader.timestamp;
				// With maxAge 86400000, a timestamp 90000000 ms old gives age > maxAge and STALE.
				// A timestamp later than now gives a negative age, which is also STALE. With
				// maxAge 0 an unfailed, uncancelled load is always accepted.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
			// apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus and falls back to UNKNOWN when nothing has been
	 * stored. Because it only needs a context, callers need not be bound to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			String prefStatusName = PlaylistStatus.UNKNOWN.name();
			if (preferences.contains(PREF_STATUS)) {
				prefStatusName = preferences.getString(PREF_STATUS, prefStatusName);
				status = PlaylistStatus.valueOf(prefStatusName);
			}
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		return PREF_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Intents run one at a time on a single worker thread, so load, expand and save never overlap.
	 * Each branch sets its status first, so readStatus reports the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the extra is missing; createLoadIntent always
				// supplies zero.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// A cancel from onStartCommand can arrive while loadPlaylist runs. If any
					// cancel flag is set, the result is dropped and CANCELLED_LOADING is reported
					// instead of loaded or not loaded.
					if (!cancelled && 
						!((loader != null) && loader.isCancelled()) &&
						!((expander != null) && expander.isCancelled())) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers that
							// call getCurrentPlaylist already see it.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					boolean needSaving = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the name is not empty. A null name still
					// reads the flag, and if the flag is true, savePlaylist then ends in
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						needSaving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, needSaving); 
					}

					Playlist expandedPlaylist = null;
					// A cancel that came in before expansion starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, 
															loadedPlaylist.name);
							String [] filePaths = resources.getStringArray(filesResId);
							String [] fileTitles = resources.getStringArray(titlesResId);
							String [] fileDescriptions = resources.getStringArray(descriptionsResId);
							String []fileTypes = resources.getStringArray(trackTypesResId);
							// The index, repeat mode, shuffle and position are copied, so the
							// expanded playlist keeps the playback state of the loaded one.
							expander.currentIndex = loadedPlaylist.currentIndex;
							expander.repeatMode = loadedPlaylist.repeatMode;
							expander.shuffle = loadedPlaylist.shuffle;
							expander.position = loadedPlaylist.position;
							expandedPlaylist = expander.addTracks(filePaths, fileTitles, fileDescriptions, fileTypes).build();
						}
					}
					// A cancel that reached the expander wins over any built result and is
					// reported as CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED first and then SAVED or an error naming the file.
							if (needSaving) {
								savePlaylist(expandedPlaylist, fileName);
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here
			}
		}
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader built from it. A null playlist, a null or empty
	 * name, or an IOException each end in ERROR_SAVING and an error broadcast carrying the file
	 * name. Success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean playlistSaved = false;
		if ((playlist != null) && 
			(fileName != null) && !"".equals(fileName)) {
			// The status is set here as well because the expand path arrives with status EXPANDED.
			// While the status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so a cancel and onDestroy act on it.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, fileName);
				playlistSaved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Each status change is kept in memory for broadcasts and also persisted, so readStatus in
	 * other components sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before the broadcast that
	 * follows most setStatus calls.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included. The file name and playlist id are added only
	 * when given, so receivers must treat both as optional.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			localIntent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// stop a running loader unless a save is in progress
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
		}
		// A running expander is cancelled whatever the status, unlike the loader.
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These checks read the persisted status, so they reflect the last status written, which stays
	 * in place after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
}
