/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences file, so other components can poll it through getStatus
 * and the static is... helpers. A successful load or expand replaces the static currentPlaylist
 * and notifies AudioService. Expansion rebuilds the current playlist from four string-array
 * resources and can chain into a save. Cancel requests are caught in onStartCommand on the main
 * thread, where they stop the live loader or expander and set a flag the worker checks.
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

/**
 * Background service that loads, expands and saves the current playlist and reports the results as
 * local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {

  /**
   * Name of the worker thread of this service.
   */
  private static final String SERVICE_NAME = "Audioplayer_1578956899_bdbe1a816e_704d76c13a_PlaylistManager";

  /**
   * Prefix for action and broadcast names and for the status preferences file; getActionPrefix
   * exposes the action part so receivers can match the same strings.
   */
  private static final String PACKAGE_NAME =
      "com.lorvivex.murottalalquran30juz.Audioplayer_1578956899_bdbe1a816e_704d76c13a";
  private static final String PLAYLIST_MANAGER_PACKAGE = "com.lorvivex.murottalalquran30juz.PlaylistManager";
  private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
  /**
   * Name of the file the playlist is loaded from or saved to.
   */
  private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PACKAGE + ".extra.FILENAME";
  /**
   * Audio files resource ID to be expanded to a playlist.
   */
  private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PACKAGE + ".extra.FILES_RES_ID";
  /**
   * Tracks titles resource ID to be used for expanding into a playlist.
   */
  private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PACKAGE + ".extra.TITLES_RES_ID";
  /**
   * Tracks descriptions resource ID to be used for expanding into a playlist.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
  /**
   * Tracks types resource ID to be used for expanding into a playlist.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
  /**
   * Whether the playlist should be saved after it is expanded.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
  /**
   * Maximum age of a playlist in milliseconds.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PACKAGE + ".extra.MAX_AGE_MILLISECS";
  /**
   * Identifier taken from Playlist.id, sent with loaded, expanded and some error broadcasts.
   */
  private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PACKAGE + ".extra.PLAYLIST_ID";
  /**
   * Name of a PlaylistStatus constant as produced by name(), sent with not-loaded and error
   * broadcasts.
   */
  private static final String EXTRA_STATUS = PLAYLIST_MANAGER_PACKAGE + ".extra.STATUS";

  /**
   * Loads a playlist from a file.
   * <p/>
   * Required extra:
   * <dl>
   * <dt>{@link #EXTRA_FILENAME}</dt>
   * <dd>String - Playlist filename</dd>
   * </dl>
   * Optional extra:
   * <dl>
   * <dt>{@link #EXTRA_MAX_AGE_MILLISECS}</dt>
   * <dd>LONG - Maximum age of a playlist in milliseconds, an older playlist is not loaded</dd>
   * </dl>
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * Expands the current playlist with the string array resources given as extras.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  /**
   * Saves the current playlist to a file.
   * <p/>
   * Required extra:
   * <dl>
   * <dt>{@link #EXTRA_FILENAME}</dt>
   * <dd>String - Playlist filename</dd>
   * </dl>
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * Stops the running load or expand; it is acted on in onStartCommand, not in the worker queue.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Local broadcast sent when the playlist is loaded.
   * <p/>
   * Included extras:
   * <dl>
   * <dt>{@link #EXTRA_FILENAME}</dt>
   * <dd>String - Playlist filename</dd>
   * <dt>{@link #EXTRA_PLAYLIST_ID}</dt>
   * <dd>String - Playlist ID</dd>
   * </dl>
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Local broadcast sent when the playlist is not loaded.
   * <p/>
   * Included extras:
   * <dl>
   * <dt>{@link #EXTRA_FILENAME}</dt>
   * <dd>String - Playlist filename</dd>
   * <dt>{@link #EXTRA_STATUS}</dt>
   * <dd>String - Playlist status</dd>
   * </dl>
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Local broadcast sent after a successful expansion, carrying EXTRA_PLAYLIST_ID; currentPlaylist
   * already holds the expanded playlist when it arrives.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Local broadcast sent when the playlist is saved.
   * <p/>
   * Included extras:
   * <dl>
   * <dt>{@link #EXTRA_FILENAME}</dt>
   * <dd>String - Playlist filename</dd>
   * </dl>
   */
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Local broadcast for failures and cancellations, carrying EXTRA_STATUS and, when known,
   * EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * SharedPreferences file holding the persisted status under STATUS_KEY_STATUS.
   */
  private static final String STATUS_FILENAME = PACKAGE_NAME + ".PlaylistManager";
  private static final String STATUS_KEY_STATUS = "STATUS";
  /**
   * Shared by all instances and read by other classes through getCurrentPlaylist; it changes only
   * through setCurrentPlaylist, which the loaded and expanded broadcast helpers call.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent reader or writer; savePlaylist replaces it with a writer, so after a
   * save it no longer refers to the last load.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public AudioplayerPlaylistManager() {
    super(SERVICE_NAME);
  }

  /**
   * Gives UNKNOWN when the key is absent; otherwise the stored string is turned back into a
   * constant with valueOf, so it must match a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences statusFile =
        contextWrapper.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
    if (statusFile != null && statusFile.contains(STATUS_KEY_STATUS)) {
      String statusString = statusFile.getString(STATUS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * Builds a load request with a maximum age of 0, which accepts a playlist of any age; without
   * this extra the handler would use 86400000 ms, that is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so any component can call them
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * A null filename or ID is left out of the intent entirely rather than being put as a null
   * extra.
   */
  private static void sendErrorBroadcast(LocalBroadcastManager broadcastManager,
                                         PlaylistStatus status, String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops an active read or write only when the status is not SAVING, so a save in progress
    // keeps running; an expander that is running or waiting is cancelled in either case.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
    }
    if (expander != null && (expander.isRunning() || expander.isWaiting())) {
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loadPlaylist returns: the service flag, a cancelled
          // loader or a cancelled leftover expander turns the result into CANCELLED_LOADING, even
          // if a playlist was read.
          if (!cancelled && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              sendPlaylistLoadedBroadcast(broadcastManager, playlist, filename);
            } else {
              // Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
              sendPlaylistNotLoadedBroadcast(broadcastManager, this.status, filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(broadcastManager, this.status, filename, null);
          }
        } else {
          // A null or empty filename is reported as ERROR_LOADING without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(broadcastManager, this.status, filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Get the current playlist info
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // Kept so error broadcasts can name the playlist even when expansion returns null.
          String playlistId = playlist.id;
          // Get the extras
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Check if the playlist should be saved
          boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist;
          // A cancel that arrived before this point skips expansion and returns at once with
          // CANCELLED_EXPANDING.
          if (!cancelled) {
            expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
                trackTypesResId);
          } else {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(broadcastManager, this.status, null, playlist.id);
            return;
          }
          // The expander can be cancelled from the main thread while expand runs, so its flag is
          // checked again afterwards.
          if (expander == null || !expander.isCancelled()) {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told first, then the broadcast helper replaces currentPlaylist,
              // and only then does the optional save run, moving the status on to SAVING and then
              // SAVED or ERROR_SAVING.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              sendPlaylistExpandedBroadcast(broadcastManager, expandedPlaylist);
              if (saveAfterExpanding) {
                // Save the expanded playlist if requested
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(broadcastManager, this.status, null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(broadcastManager, this.status, null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(broadcastManager, this.status, null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(AudioplayerPlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand

      }
    }
  }

  /**
   * Updates the field and the preferences file together so the in-process checks and getStatus
   * agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus(STATUS_KEY_STATUS, status);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences statusFile =
        getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
    if (statusFile != null) {
      SharedPreferences.Editor editor = statusFile.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the caller sends its
        // broadcast; a null preferences object or editor skips the write.
        editor.commit();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Nothing in this class resets the flag, so later load or expand intents handled by this
        // instance report cancellation.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.STOP;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when it was read without cancellation or failure and lies within the
   * maximum age; other paths return null, with the reason left in the status, except a cancelled
   * read, which leaves LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try {
      // Taken before reading, so the age is measured from the start of the load.
      long now = System.currentTimeMillis();
      loader.read(this, filename);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long age = now - loader.timestamp;
        // A maximum age of zero or less accepts a playlist of any age
        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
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
    return playlist;
  }

  private void sendPlaylistLoadedBroadcast(LocalBroadcastManager broadcastManager, Playlist playlist,
                                           String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
    // getCurrentPlaylist sees the new playlist.
    AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void sendPlaylistNotLoadedBroadcast(LocalBroadcastManager broadcastManager,
                                              PlaylistStatus status, String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null when the playlist or the app resources are null; otherwise it builds a new
   * playlist with the same ID and name from the four string arrays.
   */
  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                  int descriptionsResId, int trackTypesResId) {
    Playlist expandedPlaylist = null;
    if (playlist != null) {
      Resources resources = getResources();
      if (resources != null) {
        // Instantiate the PlaylistExpander
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        // Get the resource arrays
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        // Copy the playlist settings
        expander.currentIndex = playlist.currentIndex;
        expander.repeatMode = playlist.repeatMode;
        expander.shuffleEnabled = playlist.shuffleEnabled;
        expander.autoAdvance = playlist.autoAdvance;
        // Expand
        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
      }
    }
    return expandedPlaylist;
  }

  private void sendPlaylistExpandedBroadcast(LocalBroadcastManager broadcastManager,
                                             Playlist playlist) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // As with the loaded broadcast, currentPlaylist is set first so receivers read the expanded
    // playlist.
    AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // The status goes from SAVING to SAVED or ERROR_SAVING; success sends the saved broadcast, and
    // each failure sends the error broadcast with the filename.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces the loader field, so a cancel arriving during the save sets STOP on
      // it, while onDestroy leaves it alone because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(broadcastManager, this.status, filename, null);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(broadcastManager, this.status, filename, null);
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
