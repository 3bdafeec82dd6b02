/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus in
 * the status field and in the private SharedPreferences named SHARED_PLAYLISTMANAGER, so static
 * helpers such as readStatus, isLoading2 and isSaving can check progress from any ContextWrapper.
 * A loaded or expanded playlist is kept in the static currentPlaylist. EXPAND uses it as its base
 * and SAVE writes it out, so both need an earlier LOAD, EXPAND or setCurrentPlaylist. Cancelling
 * happens on the main thread in onStartCommand: it sets a flag and stops the active loader or
 * expander, and the worker checks for this after each stage.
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

//==============================================================================
// IntentService that loads, expands and saves a Playlist in the background
// and reports the results with local broadcasts.
//==============================================================================
public class Audioplayer_1578956895_cb33acfb0b_0267f669e0_PlaylistManager extends IntentService
{
	/**
	 * Intent actions: LOAD, EXPAND and SAVE are run by onHandleIntent, while ACTION_CANCEL takes
	 * effect in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.action.CANCEL";

	/**
	 * Common leading text of every action and broadcast string here, handed out by
	 * getBroadcastPrefix.
	 */
	static final String BROADCAST_PREFIX = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.";
	/**
	 * Result broadcasts: LOADED carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, EXPANDED only
	 * EXTRA_PLAYLIST_ID, SAVED only EXTRA_FILENAME, NOT_LOADED EXTRA_STATUS and EXTRA_FILENAME,
	 * and ERROR carries EXTRA_STATUS plus whichever of filename and playlist id is non-null.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter namespace than the actions; the four *_RES_ID extras hold int
	 * string-array resource ids, and SAVE_AFTER_EXPANDING is a boolean read by EXPAND.
	 */
	static final String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// name of the SharedPreferences that hold the status
	static final String SHARED_PLAYLISTMANAGER = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956895_cb33acfb0b_0267f669e0.PlaylistManager";

	// one day
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// local broadcast manager used to report results
	private  LocalBroadcastManager broadcaster;
	/**
	 * Last status set by setStatus on the worker thread; it mirrors the STATUS preference and is
	 * read by onDestroy and the broadcast helpers.
	 */
	private  volatile PlaylistStatus status;

	// the current playlist, set after loading or expanding
	private  static Playlist currentPlaylist;
	/**
	 * The loader and expander are replaced for each operation and kept after it ends; they are
	 * volatile so that onStartCommand and onDestroy on the main thread see what onHandleIntent
	 * assigns on the worker thread.
	 */
	private  volatile Playlist.PlaylistLoader loader;
	private  volatile Playlist.PlaylistExpander expander;
	/**
	 * Set true only by onStartCommand on ACTION_CANCEL and never cleared in this class, so for the
	 * rest of this instance later LOAD and EXPAND intents report a cancel.
	 */
	private  volatile boolean cancelRequested;

	//--------------------------------------------------------------------------
	// used to create an Intent to load a playlist
	//--------------------------------------------------------------------------
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// Explicit intent aimed at this service. A max age of 0L disables the staleness check in
		// loadPlaylist, so a file of any age loads, whereas an intent without the extra gets the
		// one-day default.
		Intent intent = new Intent(ACTION_LOAD, null, 
			                       ctx, Audioplayer_1578956895_cb33acfb0b_0267f669e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
	 * age check. Every other path returns null after setting a status, or on a plain cancel leaves
	 * LOADING in place, for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist compositePlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		try
		{
			// Taken before open, so the age is measured from the moment loading started.
			long now = System.currentTimeMillis();
			this.loader.open(this, filename);
				
			if (this.loader.isCancelled() || this.loader.hasFailed())
			{
				// A failure sets ERROR_LOADING here. onHandleIntent then checks the cancel
				// flags to report a cancel.
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return compositePlaylist;
			}
				
			long age = now - this.loader.timestamp;
				
			// Example with maxAgeMillis 86400000: a timestamp 90000000 ms before now gives age
			// 90000000, which is over the limit, so the status is STALE. A timestamp in the future
			// gives a negative age and is also STALE; maxAgeMillis 0 skips this test.
			if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
			{
				// the saved playlist is older than allowed
				setStatus(PlaylistStatus.STALE);
				return compositePlaylist;
			}
				
			compositePlaylist = this.loader.load(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent stores the playlist as current
			// and broadcasts it.
			AudioService.onPlaylistLoaded(compositePlaylist);
		}
		catch (FileNotFoundException fe)
		{
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// map to NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return compositePlaylist;
	}
	
	//--------------------------------------------------------------------------
	// tells whether a Playlist is being expanded
	//--------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper c)
	{
	    PlaylistStatus status = readStatus(c);
	    return (status == PlaylistStatus.EXPANDING);
	}
	
	//--------------------------------------------------------------------------
	// tells whether a Playlist is being loaded or expanded
	//--------------------------------------------------------------------------
	static boolean isLoading2(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING  ||
		        status == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------
	// tells whether a Playlist is being saved or expanded
	//--------------------------------------------------------------------------
	static boolean isSaving(ContextWrapper c)
	{
	    PlaylistStatus status = readStatus(c);
	    return (status == PlaylistStatus.SAVING  ||
	            status == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------
	// status of the PlaylistManager
	//--------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		// UNKNOWN is returned when no status was ever written. A stored name is turned back into
		// the enum with valueOf, so it has to match a PlaylistStatus constant name exactly.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =
			c.getSharedPreferences(SHARED_PLAYLISTMANAGER, Context.MODE_PRIVATE);
			
		if (pref != null && pref.contains("STATUS"))
		{
			String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}
	//--------------------------------------------------------------------------
	// the broadcast prefix
	//--------------------------------------------------------------------------
	public static String getBroadcastPrefix()
	{
		return BROADCAST_PREFIX;
	}
	
	//--------------------------------------------------------------------------
	// tells the PlaylistManager which Playlist is current for PlaylistExpander
	//--------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the value is shared by every instance of the service and stays while the
		// process lives; EXPAND reads it as its base and SAVE writes it.
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new loader, stored in the loader field where
	 * ACTION_CANCEL can reach it, and writes it out.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    boolean badParameter = (playlist == null ||
	                            filename == null || "".equals(filename));
		if (badParameter)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		try
		{
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first, then the preference. broadcastError reads the field, so each error
	 * path calls this before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", this.status);
	}
	
    private void broadcastSaved(String filename)
    {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(bcast);
    }

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus on any thread sees the
	 * new value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
	    SharedPreferences pref =
	            getSharedPreferences(SHARED_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * The status name always goes in EXTRA_STATUS, while filename and playlist id are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistID)
	{
	    Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, this.status.name());
        
        if (filename != null)
        {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null)
        {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        this.broadcaster.sendBroadcast(bcast);
	}
	
	//--------------------------------------------------------------------------
	// names the worker thread and starts with an unknown status
	//--------------------------------------------------------------------------
	public Audioplayer_1578956895_cb33acfb0b_0267f669e0_PlaylistManager()
	{
		super("Audioplayer_1578956895_cb33acfb0b_0267f669e0_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	//--------------------------------------------------------------------------
    // returns the current playlist
    //--------------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

	//--------------------------------------------------------------------------
	// gets called only when this service is first created
	//--------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained once per instance and used by every broadcast; the framework runs onCreate
		// before any intent reaches onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
	    // Unless a save is recorded as in progress, a loader that is reading or writing is told to
	    // STOP; an expander still preparing or expanding is cancelled whatever the status.
	    if (this.status != PlaylistStatus.SAVING)
	    {
	        if (this.loader != null  &&  (this.loader.isReading()  ||  this.loader.isWriting()))
	        {
	            this.loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
	        }
	    }
	    
	    if (this.expander != null  &&  (this.expander.isPreparing()  ||  this.expander.isExpanding()))
	    {
	        this.expander.cancel();
	    }
	    
	    super.onDestroy();
	}
	
	//--------------------------------------------------------------------------
	// handles the LOAD, EXPAND and SAVE actions on the worker thread
	//--------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0L.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist compositePlaylist = loadPlaylist(filename, maxAge);
				
				// Checked after loadPlaylist returns. The cancel flag, a cancelled loader, or an
				// expander from an earlier EXPAND that was cancelled each turn the result into
				// CANCELLED_LOADING, even when a playlist was loaded.
				if (this.cancelRequested ||
				    ((this.loader != null && this.loader.isCancelled()) ||
				     (this.expander != null && this.expander.isCancelled())))
				{
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
				    return;
				}
				
				if (compositePlaylist != null)
				{
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored as current before the broadcast is sent, so it is already in place
					// when receivers react.
					setCurrentPlaylist(compositePlaylist);
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, compositePlaylist.id);
					this.broadcaster.sendBroadcast(bcast);
				}
				else
				{
					Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, this.status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(bcast);
				}
			}
			else
				if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// Works from the static currentPlaylist. Without one the action fails with
					// ERROR_EXPANDING and an error broadcast that has neither filename nor id.
					Playlist p = currentPlaylist;
					boolean badParameter = (p == null);
					Playlist compositePlaylist = null;
					
					if (badParameter)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					String playlistID = p.id;
					// Resource ids default to 0 when their extras are absent.
					int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not the empty
					// string.
					boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else
					{
						Resources r = getResources();

						// If getResources returns null, compositePlaylist stays null and the
						// action ends with ERROR_EXPANDING.
						if (r != null)
						{
							// The expander starts from the current playlist's id and title, copies
							// its creator, info, annotation and image, then adds tracks from the
							// four string-array resources.
							this.expander = new Playlist.PlaylistExpander(p.id, p.title);
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							files = r.getStringArray(filesResource);
							titles = r.getStringArray(titlesResource);
							descriptions = r.getStringArray(descriptionsResource);
							trackTypes = r.getStringArray(trackTypesResource);
							this.expander.creator = p.creator;
							this.expander.info = p.info;
							this.expander.annotation = p.annotation;
							this.expander.image = p.image;
							compositePlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// A cancel that arrives during addTracks or build shows up here and discards
					// the result.
					if (this.expander != null  &&  this.expander.isCancelled())
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (compositePlaylist != null)
					{
						// Order on success: status EXPANDED, AudioService notified, playlist made
						// current, broadcast sent, then the optional save, which moves the status
						// on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(compositePlaylist);
						
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(compositePlaylist);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, compositePlaylist.id);
                        this.broadcaster.sendBroadcast(bcast);

						if (doSave)
						{
							savePlaylist(compositePlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			else
				if (ACTION_SAVE.equals(action))
				{
					// savePlaylist sets SAVING again only when its checks pass; a null
					// currentPlaylist or a missing filename ends in ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					Playlist p = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(p, filename);
				}
			else
				if (ACTION_CANCEL.equals(action))
				{
					// cancelling is handled in onStartCommand
				}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it for the worker, so
	 * ACTION_CANCEL takes effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
	    if (intent != null)
	    {
    	    String action = intent.getAction();
    
    	    if (ACTION_CANCEL.equals(action))
    	    {
    	        this.cancelRequested = true;
    
    	        if (this.loader != null)
    	        {
    	            this.loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
    	        }
    
    	        if (this.expander != null)
    	        {
    	            this.expander.cancel();
    	        }
    	        
    	        // Stopping the service leads to onDestroy, which repeats the stop and cancel for
    	        // any loader or expander still running.
    	        this.stopSelf();
    	    }
	    }
	    
        return super.onStartCommand(intent, flags, startID);
	}
}
