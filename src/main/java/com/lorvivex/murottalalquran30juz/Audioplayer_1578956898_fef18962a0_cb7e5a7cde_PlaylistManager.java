/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Before it acts, each request records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers such as
 * isLoading can read progress from any ContextWrapper without holding the service. A load fills
 * the static currentPlaylist. An expand replaces it with a playlist built from string-array
 * resources, and a save writes whatever it holds, so both need currentPlaylist set first. A cancel
 * intent is acted on in onStartCommand on the main thread, so it can stop a loader or expander
 * that is busy on the worker thread.
 */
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1578956898_fef18962a0_cb7e5a7cde_PlaylistManager extends IntentService
{
	/**
	 * The loader in use for the current load or save, replaced on each one; volatile because
	 * onStartCommand and onDestroy set its state to STOP from the main thread while the worker
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared in this class, so after one cancel every later load
	 * in the same service instance ends as CANCELLED_LOADING and every expand as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value written to preferences by setStatus; broadcastError sends it as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public static final String 
	ACTION_LOAD = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.action.LOAD";
	public static final String 
	ACTION_EXPAND = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.action.EXPAND";

	public static final String 
	ACTION_SAVE = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.action.SAVE";

	public static final String 
	ACTION_CANCEL = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.action.CANCEL";

	private final static long DAY_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0.
	 */
	public final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DAY_IN_MILLISECS;

	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager.broadcast.ERROR";
	
	public final static String EXTRA_PLAYLIST_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_FILENAME = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME";

	public final static String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Also the base of getActionPrefix.
	 */
	public final static String PLAYLIST_MANAGER_PREF_NAME = "com.lorvivex.murottalalquran30juz.Audioplayer_1578956898_fef18962a0_cb7e5a7cde.PlaylistManager";
	public final static String STATUS_PREF_KEY = "STATUS";

	/**
	 * Creates the service; the simple class name names the worker thread.
	 */
	public Audioplayer_1578956898_fef18962a0_cb7e5a7cde_PlaylistManager()
	{
		super(Audioplayer_1578956898_fef18962a0_cb7e5a7cde_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit load intent with a max age of 0, which makes loadPlaylist skip the
	 * staleness check, so the file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audioplayer_1578956898_fef18962a0_cb7e5a7cde_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1578956898_fef18962a0_cb7e5a7cde_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		long maxAgeMillisecs = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
	 * unreadable. On failure the status is set to ERROR_LOADING; on cancel it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// A fresh loader per call, kept in the field so a cancel or onDestroy can stop this one.
		playlistStore = new Playlist.PlaylistLoader();
		
		try
		{
			// The time is taken before open, so the time spent opening does not count toward the
			// playlist's age.
			long nowMillisecs = System.currentTimeMillis();
			playlistStore.open(this, filename);
			if (playlistStore.isCancelled() || playlistStore.isFailed())
			{
				if (playlistStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
					
			// Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms ago, the
			// age exceeds the limit and STALE is returned; a timestamp in the future gives a
			// negative age, which is also treated as stale.
			long playlistAgeMillisecs = (nowMillisecs - playlistStore.timestampMillis);
				
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
				
			playlist = playlistStore.readPlaylist(this);
				
			setStatus(PlaylistStatus.FRESH);
				
			// AudioService hears of the playlist here, before onHandleIntent decides whether to
			// broadcast it, so it is told even if a cancel then turns the result into
			// CANCELLED_LOADING.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException one, since FileNotFoundException is its
			// subclass; a missing file gets its own status, which the NOT_LOADED broadcast
			// carries.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status was ever saved; valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(STATUS_PREF_KEY)))
		{
			String statusString = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
	
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string in this class starts with this prefix; the EXTRA_ keys
	 * do not.
	 */
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PREF_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or an empty or null name ends as ERROR_SAVING with an error broadcast,
		// and no file is touched.
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		try
		{
			// Stored in the field while status is SAVING, which onDestroy reads to leave this
			// loader running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			playlistStore.save(this, filename);
			
			status = PlaylistStatus.SAVED;
			setStatus(status);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy equal; commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
			    // Stored by enum name so readStatus can rebuild it with valueOf.
			    editor.putString(key, status.name());
	    		editor.commit();
			}
		}
	}

	/**
	 * The current status goes with the error, so receivers can tell a cancel from a failure;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the stored status, so they show the last value written even after the
		// service has stopped.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, since every branch of onHandleIntent may broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, playlistStore holds the saver and is left to finish; otherwise a running
		// or pending loader is told to STOP.
		if(status != PlaylistStatus.SAVING)
		{
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.STOP;
		}
		
	    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
	    	playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename check, so isLoading reports true from the
				// start of the request.
				status = PlaylistStatus.LOADING;
				setStatus(status);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if ((filename == null) || ("".equals(filename)))
				{
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any of three signs of a cancel (the flag, a cancelled loader, a cancelled
				// expander) turns the result into CANCELLED_LOADING, whatever loadPlaylist
				// returned.
				if(!cancelled && ((playlistStore == null) || (!playlistStore.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
				{
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so a receiver calling getCurrentPlaylist gets
						// this playlist.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				
				String playlistId = null;
				Playlist playlist = null;
				// With no current playlist the request ends as ERROR_EXPANDING, and the error
				// broadcast carries no id.
				Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;

					// All four ids must name string-array resources, since getStringArray is
					// called on each with no check; 0 is the default when an extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenames = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filenames)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						playlist = null;

						setStatus(status);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						Resources res = this.getResources();
						if(res != null)
						{
							// Kept in the field before the arrays are read, so a cancel from
							// onStartCommand can reach it.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							
							Playlist.PlaylistExpander expander = playlistExpander;
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
	
							// The expander is built from id and title only, so the rest of the
							// metadata is copied from the source.
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.copyright = sourcePlaylist.copyright;

							playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}

					// A cancel during expand is seen only after expand returns, and the built
					// playlist is then dropped.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null)
					{
						status = PlaylistStatus.EXPANDED;
						setStatus(status);

						// The service is given the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast is sent, so receivers and the optional
						// save below both use the expanded playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(broadcastIntent);
						
						// The save runs within the same request, so status goes on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding)
							savePlaylist(playlist, filenames);
					}
					else
					{
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The save writes whatever currentPlaylist holds; if it is null the request ends
				// as ERROR_SAVING.
				status = PlaylistStatus.SAVING;
				setStatus(status);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent reaches the worker queue, so it can stop
		// work in progress; the intent is still passed to super and later reaches onHandleIntent,
		// where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if(playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.STOP;
			if (playlistExpander != null)
				playlistExpander.cancel();

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}	
	
}
