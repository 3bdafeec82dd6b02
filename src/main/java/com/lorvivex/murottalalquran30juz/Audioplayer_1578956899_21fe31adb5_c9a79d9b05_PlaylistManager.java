package com.lorvivex.murottalalquran30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A background service used to import playlists
 * Allows Play List and track information to be loaded asynchronously.
 */

public class Audioplayer_1578956899_21fe31adb5_c9a79d9b05_PlaylistManager extends IntentService {
	/**
	 * Handled in onStartCommand on the main thread, so it can take effect while a load or
	 * expansion is still running on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RESOURCE_IDENTIFIER = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RESOURCE_IDENTIFIER = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_IDENTIFIER = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RESOURCE_IDENTIFIER = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    
    
    /** Private constants */
    private static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String PREFS_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_21fe31adb5_c9a79d9b05.PlaylistManager"; //$NON-NLS-1$
    private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$ 
    
    //The current playlist loaded/expanded via the PlaylistManager.
    private static Playlist currentPlaylist = null;
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it must stay
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so once set, every later load or expand on this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager; 

    
    public Audioplayer_1578956899_21fe31adb5_c9a79d9b05_PlaylistManager() {
        super("Audioplayer_1578956899_21fe31adb5_c9a79d9b05_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Create an intent to load playlist from m3u or xml source.
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1578956899_21fe31adb5_c9a79d9b05_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // playlist of any age.
        load.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return load;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { //Load a new Playlist from m3u or xml source
                setStatus(PlaylistStatus.LOADING); //Set the loading status
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, a playlist older than one day (86,400,000 ms) is treated
                // as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                //If a filename has been given to load from, load it
                if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
                    Playlist playlist = loadPlaylist(filename, maxAge); //Load playlist if it exists and if not too stale
	                // Any of the three cancel signals takes priority over the load result, giving
	                // CANCELLED_LOADING plus an error broadcast.
	                if (! (cancelled || (loader != null && loader.isStopped()) || (expander != null && expander.isCancelled())) ) {
		                if (playlist != null) {
	                        //Send broadcast playlist added so PlaybackService and other interested
	                        //parties can change state as appropriate
	                        Intent intentBroadcast = new Intent();
	                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Set before broadcasting so that receivers calling getCurrentPlaylist
	                        // see the new playlist.
	                        currentPlaylist = playlist;
	                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
	                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(intentBroadcast);
	                    } else {
                            //Send broadcast playlist wasn't loaded so PlaybackService and other interested
                            //parties can change state as appropriate
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentBroadcast.putExtra(EXTRA_STATUS,status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
	                    }
	                } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
	                }
	            } else {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	            }
            } else if (ACTION_EXPAND.equals(action)) { //Expand an existing Playlist from an empty template
                setStatus(PlaylistStatus.EXPANDING); //Set the expanding status
                // Expansion works only on the playlist from an earlier load or setCurrentPlaylist;
                // with none, it fails at once.
                Playlist playlistTemplate = currentPlaylist; //Get the template to expand and add tracks to
                if (playlistTemplate == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now because currentPlaylist is replaced by the expanded playlist
                // further down.
                String templateId = playlistTemplate.id;
                
                //Get the resource identifiers for the files, titles and tracktypes
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_IDENTIFIER, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_IDENTIFIER, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_IDENTIFIER, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_IDENTIFIER, 0);
                String filenameNewPlaylist = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving even when the save flag is true.
                boolean saveAfterExpanding = ! "".equals(filenameNewPlaylist) && //$NON-NLS-1$
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                //Expand the playlist
                Playlist playlistExpanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTemplate.id);
                    return;
                } else {
	                Resources resources = getResources();
		            if (resources != null) {
		            	expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.file);
	                    String[] files = resources.getStringArray(filesResId);
	                    String[] titles = resources.getStringArray(titlesResId);
	                    String[] descriptions = resources.getStringArray(descriptionsResId);
	                    String[] types = resources.getStringArray(typesResId);
	                	expander.name = playlistTemplate.name;
	                	// The template's tracks and metadata are copied onto the expander
	                	// before expanding, so the result keeps them.
	                	expander.tracks = playlistTemplate.tracks;
	                	expander.description = playlistTemplate.description;
	                	expander.type = playlistTemplate.type;
	                    playlistExpanded = expander.expand(files, titles, descriptions, types).build();
		            }
	            }
                //Send broadcast playlist expanded so PlaybackService and other interested parties can change state as appropriate
                //Or send broadcast if playlist could not be expanded that there was an error
	            if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
	                return;
	            }
                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // swapped for it.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistExpanded;
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                    // Saving runs only after the expanded broadcast; a failed save sends its own
                    // error broadcast and leaves ERROR_SAVING as the status.
                    if (saveAfterExpanding) {
                    	savePlaylist(playlistExpanded, filenameNewPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if (ACTION_SAVE.equals(action)) { //Save a Playlist from an existing Playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever currentPlaylist holds; a null playlist or empty filename ends as
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	//Cancel intents are handled in onStartCommand
            }
        }
    }

    /** 
     * Process cancel intents immediately by stopping the current 
     * lengthy load/expansion iteration.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService runs its queued intents one at a time, so a cancel must be acted on here
    	// rather than waiting its turn in onHandleIntent.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) loader.state = Playlist.PlaylistLoader.State.STOPPED;
    			if (expander != null) expander.cancel();
    			// stopSelf leads to onDestroy, which again stops the loader and cancels the
    			// expander.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still passed to the queue, and onHandleIntent ignores it there.
    	return super.onStartCommand(intent, flags, startId);
    }

    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
     super.onCreate();
     // Every broadcast goes through this manager, so broadcasts can only happen after onCreate.
     this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
	public void onDestroy() {
		// A loader that is saving is not stopped, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.STOPPED;
		if (expander != null && (expander.isRunning() || expander.isFinished()))
			expander.cancel();
		super.onDestroy();
	}
    
    /**
     * Set the status of the loading/expanding process
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in the field and in SharedPreferences so other components can read the status
        // through readStatus.
        this.status = status;
        storeStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * For example, it returns PREFS_NAME followed by a dot.
     */
    public static String getKeyPrefix() {
        return PREFS_NAME + "."; //$NON-NLS-1$
    }

    /**
     * Load the playlist from the given file unless it is older than maxAge.
     * @param filename
     * @return
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try { 
        	// Age is measured from before the load. For example, if maxAge is 86,400,000 and
        	// the age is 90,000,000, the result is STALE. A negative age is also stale.
        	long start = System.currentTimeMillis();
			loader.load(this, filename);
			// An unfinished loader sets ERROR_LOADING here; onHandleIntent then reports a
			// stopped loader as cancelled and an unfinished one as not loaded.
			if (loader.isStopped() || !loader.isFinished()) {
				playlist = null; //The loader has been stopped or not finished, so don't load any playlist
				if (!loader.isStopped()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
            	long playlistAgeInMilliseconds = start - loader.start;
            	if (maxAge > 0 && (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > maxAge)) {
            		playlist = null;
                    setStatus(PlaylistStatus.STALE);
            	} else {
	            	playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
            	}
			}
	    } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Save the playlist
     * @param playlist 
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && ! "".equals(filename)) { //$NON-NLS-1$
	    	setStatus(PlaylistStatus.SAVING);
	        // Replaces any loading loader. Because the status is now SAVING, onDestroy leaves this
	        // loader running.
	        loader = new Playlist.PlaylistLoader(playlist);
            try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                //Send broadcast playlist saved so PlaybackService and other interested parties can change state as appropriate
				broadcastSaved(filename);
				// Skips the error tail, which is reached only on invalid arguments or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	/**
	 * @param filename
	 * @param playlistId Can be null. Optional if ACTION_LOAD sending broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS,status.name());
		// Null values are left out, so receivers see the extra as absent rather than null.
		if (filename != null) intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intentBroadcast);
	}

    /**
     * Static, so it is shared across service instances for the life of the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // Only storeStatus writes this key, and it always writes an enum name; any other
            // string would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the persisted value, so a process killed mid-load or mid-expand leaves LOADING or
     * EXPANDING stored until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
    		SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, value.name());
        		// commit writes synchronously, so readStatus sees the new value as soon as
        		// setStatus returns.
        		edit.commit();
            }
        }
    }

}
