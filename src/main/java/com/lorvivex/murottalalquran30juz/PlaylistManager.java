/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist, EXPAND adds tracks from string-array resources to the current one and may save the
 * result, and SAVE writes the current one to a file. The playlist in use is the static
 * currentPlaylist, which is the input to EXPAND and SAVE. Every status change is kept in a field
 * and in a private SharedPreferences file, where the static helpers read it from any
 * ContextWrapper. Outcomes go out as local broadcasts, and CANCEL takes effect in onStartCommand
 * before it is queued.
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

public class PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Both are volatile so that onStartCommand and onDestroy, on the main thread, see the loader
	 * or expander the worker thread created and can stop it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE and for callers of getPlaylist.
	 */
	private static Playlist currentPlaylist;
	// Whether operation was cancelled
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcastManager;
	
	public PlaylistManager() {
		super("Audioplayer_1578956898_40cf123a85_21bcde95b2_PlaylistManager");
	}
	
	// Load intent without a maximum age
	static Intent newLoadIntent(Context context, String filename) {
		// The zero max age turns off the staleness check in loadPlaylist; an intent lacking the
		// extra would get the 24-hour default instead.
		Intent intent = new Intent("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.LOAD",
				null, context, PlaylistManager.class);
		intent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {		
		PlaylistStatus status = PlaylistManager.getStatus(context);
		// EXPANDING counts here and in isSaving, so both report true while an expansion runs; all
		// three helpers read the persisted status, not a live field.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {		
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// While the recorded status is SAVING the loader is left running so a save is not cut
		// short; otherwise a loader still loading or saving is told to stop.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = LoaderState.STOP;				
				}
			}
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread as each intent arrives, so CANCEL can stop the loader and
		// expander while the worker thread is still busy with earlier work.
		if(intent != null) {
			final String action = intent.getAction();
			if("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoaderState.STOP;
				}
				if(expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
	    // CANCEL is still passed on and queued; onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are always supposed to carry actions
		if (intent != null) {
			final String action = intent.getAction();			
			
			if ("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);// Default: 24 hours
				if(filename != null && !filename.equals("")) {
					// loadPlaylist sets the status itself, FRESH on success or STALE, NOT_FOUND or
					// ERROR_LOADING on failure; the branches below only pick the broadcast.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If loading was cancelled, report it
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation wins even if a playlist was read: the service flag, the
						// loader or the expander of an earlier EXPAND can trigger it, and
						// currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if(playlist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
				            broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						} else {
						    // Uh oh...we didn't load a playlist
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
			                broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
			                broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Oops...at this point we don't have a filename or a playlist ID
					// So what know for sure is that nothing happened
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = PlaylistManager.getPlaylist();
				// If we don't have a playlist, we can't expand anything
				if(playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must be supplied: a missing extra leaves 0, for which
					// getStringArray throws Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrs_res_id = intent.getIntExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypes_res_id = intent.getIntExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME");
					// Only a non-empty filename enables saving; a null filename with the flag set
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!"".equals(filename)) ? intent.getBooleanExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived earlier stops the work before any expander is built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a CANCEL or onDestroy on the main thread can
							// cancel it while expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descrs = resources.getStringArray(descrs_res_id);
							String[] trackTypes = resources.getStringArray(trackTypes_res_id);
							PlaylistExpander expander = this.expander;
							expander.location = playlist.location;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expander.creator = playlist.creator;
							expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).toPlaylist();
						}
					}
					// If it was cancelled, we can return now
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if(expandedPlaylist != null) {
							// We managed to add the new tracks, so we return success
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the new playlist before it becomes
							// currentPlaylist and before the broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                    // Saving follows the EXPANDED broadcast, so the status then moves on
		                    // to SAVING and then SAVED or ERROR_SAVING.
		                    if(saveAfterExpanding) {
		                    	savePlaylist(expandedPlaylist, filename);
		                    }
						} else {
							// Oops... Something went wrong with the action
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
					
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
				}
			} else if ("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(PlaylistManager.getPlaylist(), filename);
			} else if ("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		try {
			// Taken before open, so the time spent opening does not add to the playlist's age.
			final long nowMillis = System.currentTimeMillis();
			loader.open(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				final long ageMillis = nowMillis - loader.timestamp;
				// A positive maximum age rejects playlists that are too old
				if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					// Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old is stale; a
					// timestamp in the future gives a negative age and is stale too; a max age of
					// 0 skips both tests.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if(loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
			// status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {				
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all end in ERROR_SAVING without
		// touching the loader.
		if(playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets CANCEL stop this save; onDestroy leaves it running because
			// the status is SAVING.
			loader = new PlaylistLoader(playlist);			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {					
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	/**
	 * Matches the start of the action and broadcast names used here, but not of the extra keys.
	 */
	public static String getPrefix() {
		return "example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.";
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts' status extra; the stored copy feeds the static
		// getStatus.
		this.status = status;
		// Persist the latest status
		saveStatus("STATUS", status);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
			context.getSharedPreferences("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager",
					Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains("STATUS")) {
				// With no stored value the result is UNKNOWN; a stored name that is no
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = 
			getSharedPreferences("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager",
					Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field at send time, so callers set the status before calling.
        broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when non-null, so receivers must expect either
        // to be absent.
        if(filename != null) {
        	broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);        	
        }
        if(playlistId != null) {
        	broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	
        }
        broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.vendor.murottalalquran30juz.Audioplayer_1578956898_40cf123a85_21bcde95b2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.vendor.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);        	
        broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
