/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts carrying status, filename and playlist
 * id extras. Every status change goes through setStatus, which sets the volatile field and also
 * commits it to a private preferences file, so the static readStatus, isLoading, isExpanding and
 * isBusy helpers can check progress from any context. The static currentPlaylist is set by a
 * successful load or expansion and read by the expand and save actions, so those need an earlier
 * successful load. Cancel intents are caught in onStartCommand on the main thread, which sets a
 * flag and stops the active loader or expander even while another intent is being handled.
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

public class Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager extends IntentService {
	/**
	 * Matching in onHandleIntent uses equals on the full action string, so only intents built from
	 * these exact constants are acted on.
	 */
	private static final String ACTION_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_5a0d3404e6_3fc78fe56f.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Same prefix value as the actions; broadcasts are told apart from actions by their
	 * "broadcast." suffix.
	 */
	private static final String BROADCAST_CATEGORY_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_5a0d3404e6_3fc78fe56f.PlaylistManager.";
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_CATEGORY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_CATEGORY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_CATEGORY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_CATEGORY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_CATEGORY_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The status is stored under PREF_STATUS as the enum constant's name, and readStatus turns it
	 * back with valueOf.
	 */
	private static final String PREF_FILE_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956900_5a0d3404e6_3fc78fe56f.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service and outlives a single onDestroy
	 * within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    public Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager() {
		super("Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager");
	}
    
    /**
     * A max age of 0 makes loadPlaylist skip its age check, so the stored playlist is used however
     * old it is; the one-day default in onHandleIntent applies only to intents without this extra.
     */
    static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		//Default max age: 0 milliseconds
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent; 
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//Read status from preferences file
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as both loading here and busy in isBusy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper contextWrapper) {
		//Busy while saving or expanding
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Do not stop on call to stop service while saving
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
		}
		
		//Cancel a running expansion
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String playlistId;
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			//Default max age: one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);		
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any one of the three cancel signals wins over whatever status loadPlaylist set,
				// so the result becomes CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist leaves the status as STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader was interrupted; the status extra lets
					// receivers tell these apart.
					if (playlist == null) {
						//Broadcast that loading has failed
			    		Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(BROADCAST_CATEGORY);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					} else {
						//Broadcast that playlist has been loaded
						if (playlist != null) {
				    		Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(BROADCAST_CATEGORY);
							
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;
			int fileResId;
			int titleResId;
			int descriptionsResId;
			int trackTypesResId;

			// This local copy keeps one playlist for the whole expansion, even if the static field
			// changes.
			Playlist currentPlaylist = Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager.currentPlaylist;

			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = currentPlaylist.id;
				// Each of the four ids must name a string array resource; a missing extra gives 0.
				fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, because "".equals(null) is false, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before the long addTracks call so that
						// onStartCommand and onDestroy can cancel it.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						String[] items = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titleResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expander.image = currentPlaylist.image;
							
						//A null result means the expansion was cancelled or failed
						expandedPlaylist = 
							expander.addTracks(items, titles, descriptions, trackTypes).build();
					}
				}

				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// After EXPANDED is broadcast, an optional save moves the status on to SAVING
					// and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					//Hand the playlist over to AudioService
					AudioService.replacePlaylist(expandedPlaylist);
					
					//Broadcast that playlist has been expanded
		    		Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(BROADCAST_CATEGORY);
						
					Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager.currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
					
					//Save if needed
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING); 
			savePlaylist(Audioplayer_1578956900_5a0d3404e6_3fc78fe56f_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));			
		} else if (ACTION_CANCEL.equals(action)) { 
			//Cancelling is handled in onStartCommand
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs before the intent is queued, so cancelling does not wait for the running
    	// intent; the cancel intent is still passed to super and reaches onHandleIntent, which
    	// ignores it.
    	if (intent != null
    			&& ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}
    	
    		// The stop leads to onDestroy, which makes its own loader and expander checks.
    		stopSelf();
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Worked example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now,
	 * age is greater than the limit, so the status becomes STALE and null is returned; a negative
	 * age from a future timestamp is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			//Current time, to compute the age of the stored playlist
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isInterrupted()) {
				//Interrupted
			} else {
				//Too old: time now - time loaded
				long age = (now - loader.timestamp);
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);						
				} else {
					//Load fresh
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is given to AudioService; a stale or failed load
					// leaves it unchanged.
					AudioService.setPlaylist(playlist);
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
	 * A successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {	
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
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
	 * commit() writes the preference synchronously on the worker thread, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writePreference(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writePreference(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers call setStatus first; the filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		//Broadcast the error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(BROADCAST_CATEGORY);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
}
