/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a named playlist file
 * through Playlist.PlaylistLoader and accepts it only within a maximum age. An expand intent
 * rebuilds the shared current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, and a save intent writes the current playlist.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so other code
 * can poll it through readStatus and the is-helpers. Results go out as local broadcasts, and a
 * cancel intent is acted on in onStartCommand against the loader or expander in use.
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

public class Audioplayer_1578956896_00bb8ea3b4_cc861dc66d_PlaylistManager extends IntentService {

	/**
	 * Used both as the name of the private SharedPreferences file that holds the status and as the
	 * base of getPrefix.
	 */
	private static final String WAKETAG = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager";
	private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED= "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED= "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras are read only by the expand action, each defaulting to 0 when
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when the filename extra is not the empty string; a null name still reads the
	 * flag, and savePlaylist then ends in ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is replaced by successful load and expand
	 * broadcasts and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by a cancel intent and never reset in this instance, so a load or expand handled
	 * later in the same instance is also reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	

	public Audioplayer_1578956896_00bb8ea3b4_cc861dc66d_PlaylistManager() {
		super("Audioplayer_1578956896_00bb8ea3b4_cc861dc66d_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the enum constant whose name
	 * setStatus last committed.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = applicationContext.getSharedPreferences(WAKETAG, MODE_PRIVATE);
		if(sp != null && sp.contains(PREF_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Puts a max age of 0L, so loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956896_00bb8ea3b4_cc861dc66d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public static String getPrefix() {
		return WAKETAG + ".";
	}

	/**
	 * Returns null when the loader is cancelled or fails, the file is missing or too old, or
	 * reading throws. Each of these except a plain cancel also sets a status. A plain cancel
	 * leaves LOADING for the caller to override.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		loader =  new Playlist.PlaylistLoader();
		try {
			// Taken before opening, so the age is measured from the start of the load.
			final long currentTimeMilliSecs = System.currentTimeMillis();
				
			loader.open(this, fileName);
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			final long loadedTimeMilliSecs = loader.timestamp;
				
			// Example: with a max age of 86400000 and a timestamp two days old, the age is
			// 172800000, which is over the limit, so the status becomes STALE and null is
			// returned; a timestamp in the future gives a negative age and is also rejected.
			final long playlistAge = currentTimeMilliSecs - loadedTimeMilliSecs;
			// a max age of zero or less accepts a playlist of any age
			if(maxAgeMilliSecs <= 0l || ((playlistAge >= 0l) && (playlistAge <= maxAgeMilliSecs))) {
					
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
					
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return result;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper applicationContext) {
		PlaylistStatus statusNow = readStatus(applicationContext);
		return statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus statusNow = readStatus(applicationContext);
		return statusNow == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper applicationContext) {
		PlaylistStatus statusNow = readStatus(applicationContext);
		return statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a write in progress can finish; an active
		// expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
		}
		
		if(expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default max age is 86400000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty name goes straight to ERROR_LOADING; a null name leaves the
				// filename out of the error broadcast.
				if(fileName != null && !"".equals(fileName)) {
					Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(loaded != null) {
						broadcastPlaylistLoaded(fileName, loaded);
					} else {
						// The broadcast carries the status loadPlaylist left, such as NOT_FOUND or
						// STALE.
						broadcastPlaylistNotLoaded(fileName);
					}	
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static once, so a new current playlist set later does not change this
				// run.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				String saveAsName = null;
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				boolean saveAfterExpanding = false;

				Playlist expandedPlaylist = null;
				if(playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAsName = intent.getStringExtra(EXTRA_FILENAME);
					
					if(!"".equals(saveAsName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources resources = getResources(); 
						
						// If resources is null, expandedPlaylist stays null and the branch below
						// reports ERROR_EXPANDING.
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							

							String[] trackFiles = resources.getStringArray(filesResourceId);
							String[] trackTitles = resources.getStringArray(titlesResourceId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
							expander.author = playlistToExpand.author;
							expander.artworkUrl = playlistToExpand.artworkUrl;
							expander.album = playlistToExpand.album;
							expander.genre = playlistToExpand.genre;

								
							// The arrays are passed in the order files, titles, descriptions,
							// types, and the copied author, artwork, album and genre carry over to
							// the built playlist.
							expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
						
					}


					
					// A cancel during addTracks or build wins over any playlist that was produced.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The order is: AudioService is told, then the broadcast replaces
						// currentPlaylist, and only then is the optional save run.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAsName);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current now; a null playlist or name gives ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches
	 * work that is already running. The intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The static current playlist changes only here and in broadcastPlaylistExpanded, so
			// only on success.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);

		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field and the stored value are updated together. commit writes synchronously on the
	 * calling thread, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(WAKETAG, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if(e != null) {
				e.putString(key, newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Reports the status field, so callers must call setStatus before this; null file name and id
	 * are left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean broadcastError = false;
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onStartCommand and onDestroy act on the writer while
			// it runs.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.writePlaylist(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch(IOException e) {
				e.printStackTrace();
				broadcastError = true;
			}
		} else {
			broadcastError = true;
		}
		
		// Both bad arguments and a failed write end here with ERROR_SAVING and an error broadcast.
		if(broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
