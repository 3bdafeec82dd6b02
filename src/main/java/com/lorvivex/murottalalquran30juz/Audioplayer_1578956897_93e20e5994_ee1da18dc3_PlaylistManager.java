/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, while
 * cancel requests are caught in onStartCommand on the main thread and flag the running loader or
 * expander through volatile fields. Each step records a PlaylistStatus both in the instance field
 * and in private shared preferences, so other components can poll it through readStatus and its
 * helpers without binding to the service. Results go out as local broadcasts carrying the status
 * name, filename and playlist ID. A loaded or expanded playlist is also stored in the static
 * currentPlaylist and handed to AudioService. Expanding works on whatever currentPlaylist holds,
 * so a load or a setCurrentPlaylist call must come first.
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

public class Audioplayer_1578956897_93e20e5994_ee1da18dc3_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status written by setStatus; volatile because the worker thread writes it
	 * while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static String getPrefix() {
		return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.";
	}
	
	/**
	 * Shared by all callers in the process; replaced after a successful load or expand, and read
	 * as the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the preferences file name must match the
	 * one in saveStatus, or this never sees the written values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String savedName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedName);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts here too because an expand may finish by saving the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1578956897_93e20e5994_ee1da18dc3_PlaylistManager() {
		super("Audioplayer_1578956897_93e20e5994_ee1da18dc3_PlaylistManager");
	}
	
	private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.action.LOAD";
	/**
	 * Because this extra is always set, the one-day default in onHandleIntent applies only to load
	 * intents built elsewhere without it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956897_93e20e5994_ee1da18dc3_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check when loading
		long maxAgeMillisecs = 0;
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return loadIntent;
	}
	private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private static final String BROADCAST_ACTION_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager.action.CANCEL";

	/**
	 * One day: 1000 ms * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Set from onStartCommand on the main thread and polled by the worker; it is never reset, so
	 * once a cancel arrives every later load or expand handled by this instance is also reported
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save, so cancel and onDestroy can stop it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final Intent loadIntent = intent;
				final String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = loadIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result: even a playlist read just before the
					// cancel is not broadcast, and CANCELLED_LOADING goes out instead.
					if (cancelled || loader != null && loader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent re_intent = new Intent();
						re_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						re_intent.addCategory(Intent.CATEGORY_DEFAULT);
						re_intent.putExtra(EXTRA_STATUS, status.name());
						re_intent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(re_intent);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Intent expandIntent = intent;
				Playlist result = null;
				// Without a playlist already in currentPlaylist, the expand ends with
				// ERROR_EXPANDING and an error broadcast carrying no IDs.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					String id = playlistToExpand.id;
					// Each ID defaults to 0 when absent, so callers must supply all four array
					// resources.
					int filesResId = expandIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = expandIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = expandIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = expandIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = expandIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so if the flag is set,
					// savePlaylist still runs and then reports ERROR_SAVING.
					boolean saveAfterExpanding = true && !"".equals(filename) && expandIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies the source playlist's ID and name, plus its media
							// type, stream type, quality and subfolder, then appends tracks from
							// the four resource arrays in one pass.
							playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							String[] mediaFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.mediaType = playlistToExpand.mediaType;
							playlistBuilder.streamType = playlistToExpand.streamType;
							playlistBuilder.quality = playlistToExpand.quality;
							playlistBuilder.subfolder = playlistToExpand.subfolder;
							result = playlistBuilder.addTracks(mediaFiles, titles, descriptions, trackTypes).build();
						}
					}
					
					// Checked after building because onStartCommand may cancel the builder while
					// addTracks runs; in that case the playlist in result is discarded.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets result, the expanded playlist.
						AudioService.onPlaylistExpanded(result);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so listeners hear of the
						// expansion before the SAVED or error broadcast.
						if (saveAfterExpanding)  {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * The status field is written only here, which keeps the in-memory status and the stored copy
	 * read by readStatus in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Returns the playlist only when the saved copy is within maxAgeMillisecs. For example, with
	 * the one-day default, a file saved 2 hours ago (age 7,200,000 ms) is read and marked FRESH.
	 * One saved 25 hours ago, or one whose save time is later than now, is marked STALE and yields
	 * null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancel arriving during open returns null without a status change, leaving
			// onHandleIntent to decide the outcome.
			if (loader.isCancelled() || loader.isStopped()) {
				playlist = null;
			} else {
				long itemAgeMillisecs = now - loader.savedMillis;
				if (maxAgeMillisecs <= 0 || itemAgeMillisecs >= 0 && itemAgeMillisecs <= maxAgeMillisecs) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
			// The normal path returns here; the status update after the catch blocks runs only for
			// the two exceptions.
			return playlist;
		} catch  (FileNotFoundException fileNotFoundException) {
			newStatus = PlaylistStatus.NOT_FOUND;
			playlist = null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			playlist = null;
		}
		setStatus(newStatus);
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because IntentService queues intents
			// behind the running job, so a cancel would otherwise wait for the very job it is
			// meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
	
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Swaps in a new loader wrapping the playlist, so a later cancel or onDestroy targets the
	 * save. A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before broadcasting so receivers can fetch it with getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast goes through it, and onHandleIntent only runs after
		// onCreate.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not sent STOP; otherwise a pending or running
		// load is halted.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Broadcasts an error in this service with the current status and, where
	 * known, the filename and playlist ID.
	 * 
	 * @param filename  Name of the file to (fail to) load or save
	 * @param playlistId  ID of the playlist to (fail to) expand
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the error status before calling this.
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastErrorIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		// Uses the same file name as readStatus; commit writes synchronously, so the status is
		// stored before the matching broadcast goes out.
		SharedPreferences prefs = getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_93e20e5994_ee1da18dc3.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
