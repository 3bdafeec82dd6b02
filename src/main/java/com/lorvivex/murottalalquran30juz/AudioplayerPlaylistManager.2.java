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

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Created in onCreate, before any intent is handled, and it delivers broadcasts only inside this
   * app's process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread replaces the loader and expander while onStartCommand and
   * onDestroy read them on the main thread to stop them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1578956897_0dcf2ef0a1_7611e371a6_PlaylistManager");
  }
  
  /**
   * Last stage reached, and its name is copied into the STATUS extra of error and not-loaded
   * broadcasts. It stays UNKNOWN until the first setStatus call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Shared by all callers and held until a load, an expansion or setCurrentPlaylist replaces it;
   * EXPAND and SAVE read it as their source.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a CANCEL intent and checked after loading and before expanding.
   */
  private volatile boolean cancelled;
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Passes a maximum age of 0, which loadPlaylist treats as accepting a saved playlist of any
    // age. Without the extra, the default would be 86,400,000 ms, which is one day.
    Intent intent = new Intent("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager", Context.MODE_PRIVATE);
    // With no STATUS key yet, or no preferences, the result is UNKNOWN; a stored name that is not
    // a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } else{
      return PlaylistStatus.UNKNOWN;
	}
  }
  
  public static String getActionPrefix()
  {
    return "com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    // EXPANDING counts as loading here and as saving in isSaving, so both report true while an
    // expand runs.
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is busy saving is left to finish, while a running or pending load is told to
    // stop. The expander is cancelled whenever it is still active.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Jobs run one after another here on the worker thread, and a new intent waits until the
      // previous one returns.
      if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
        long age = intent.getLongExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename fails at once with ERROR_LOADING and makes no load attempt.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, age);
          // Cancellation wins over any result: even a playlist that did load is dropped, and the
          // error broadcast carries CANCELLED_LOADING. The expander check also covers an earlier
          // EXPAND cancelled in this same service instance.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING for a null result, and
          // that status goes out with the not-loaded broadcast.
          if (loadedPlaylist != null) {
            broadcastLoaded(loadedPlaylist, filename);
          } else {
            broadcastNotLoaded(filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND extends the current playlist rather than one named in the intent; with none set
        // it fails with ERROR_EXPANDING and sends no filename or id.
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // Each of these extras names a string-array resource, and a missing extra defaults to 0.
        int filesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String filename = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
        // The flag decides saving unless the filename is exactly the empty string; savePlaylist
        // rejects a null filename itself.
        boolean shouldSave = (!""
          .equals(filename)) && (intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        
        Playlist expandedPlaylist = null;
        // A cancel received before this point ends the job with CANCELLED_EXPANDING, tagged with
        // the source playlist's id.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          expandedPlaylist = null;
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The new expander starts from the source's id and title and copies its description,
            // album, artist and cover; its tracks come from the four resource arrays.
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
              
            expander.description = sourcePlaylist.description;
            expander.album = sourcePlaylist.album;
            expander.artist = sourcePlaylist.artist;
            expander.coverUrl = sourcePlaylist.coverUrl;
              
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        // An expander cancelled during addTracks or build drops the result, even if one was
        // produced.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService is told before the broadcast and the save comes last, so listeners learn
          // of the expansion before the file is written.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpanded(expandedPlaylist);
          // A failed save here sets ERROR_SAVING and sends an error broadcast after the EXPANDED
          // broadcast has already gone out.
          if (shouldSave) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, filename);
      }
      else if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so a CANCEL takes effect while onHandleIntent is
    // still busy with an earlier job.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        if (expander != null)expander.cancel();
        // stopSelf asks the system to stop the service, which leads to onDestroy stopping the
        // loader or expander again if it is still active.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    // Stored in the field before loading so that a cancel or onDestroy can stop it in the middle
    // of a load.
    loader = new Playlist.PlaylistLoader();
    long loadTime = 0L;
    try
    {
      loadTime = System.currentTimeMillis();
      loader.load(this, filename);
        
      // A cancelled load returns null without changing the status, which stays LOADING until the
      // caller reports CANCELLED_LOADING.
      if ((loader.isCancelled()) || (loader.hasFailed()))
      {
        playlist = null;
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      else
      {
        // Age is the load start minus the saved timestamp, for example 1,000,000 - 900,000 =
        // 100,000 ms: FRESH under the one-day default, STALE if the limit were 50,000. A timestamp
        // later than the load start gives a negative age, which is STALE unless the limit is 0 or
        // less.
        long age = loadTime - loader.timestamp;
        // a non-positive maximum age accepts a saved copy of any age
        if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
        {
          // Only a fresh playlist is handed to AudioService and returned; a stale one yields null
          // with STALE status.
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      // A missing file is reported as NOT_FOUND, apart from other read errors, which become
      // ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
      playlist = null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      playlist = null;
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING.
    if ((playlist != null) && (filename != null) && (!""
      .equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, and while the status is SAVING, onDestroy leaves this loader
      // alone.
      loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        loader.save(this, filename);
        
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here means the error path below runs only on rejected input or an IOException.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    // Both copies change together: the field feeds the broadcasts and the stored value serves the
    // static readers.
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before the next step or
        // broadcast.
        editor.commit();
      }
    }
  }
  
  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // The static playlist is updated before sending so that receivers calling getCurrentPlaylist
    // see the expanded one; only its id travels in the intent.
    setCurrentPlaylist(playlist);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status so receivers can tell the cancelled, not-found and error cases
    // apart; the filename and playlist id are added only when non-null.
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastLoaded(Playlist playlist, String filename)
  {
    if (playlist == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    
    // Same order as the expand broadcast: the loaded playlist becomes current first, and the
    // intent carries its filename and id.
    setCurrentPlaylist(playlist);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status here is the one loadPlaylist set for a null result.
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    // Sent only after a write has completed without an IOException.
    Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.Audioplayer_1578956897_0dcf2ef0a1_7611e371a6.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
}
